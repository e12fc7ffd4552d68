/*
 * Maps between internal and external status codes: toExternalCode turns -6, -5, 4 and 5 into 5000,
 * 5003, 5002 and 5001, and toInternalCode reverses exactly those four pairs. Every other code
 * passes through unchanged.
 */
package JalvaNix;

public class ErrorCodeMapper
{
    public static int toExternalCode(final int code) {
        switch (code) {
            case -6: {
                return 5000;
            }
            // Example: toExternalCode(-5) returns 5003, and toInternalCode(5003) returns -5 again.
            case -5: {
                return 5003;
            }
            case 4: {
                return 5002;
            }
            case 5: {
                return 5001;
            }
            default: {
                return code;
            }
        }
    }
    
    public static int toInternalCode(final int code) {
        switch (code) {
            case 5000: {
                return -6;
            }
            case 5001: {
                return 5;
            }
            case 5002: {
                return 4;
            }
            case 5003: {
                return -5;
            }
            default: {
                return code;
            }
        }
    }
}
