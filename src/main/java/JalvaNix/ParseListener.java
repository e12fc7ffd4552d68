/*
 * Receives parse callbacks: coded errors, authentication challenges and plain messages.
 */
package JalvaNix;

public interface ParseListener
{
    void onError(int Code, String Message);

    void onAuthenticate(String Challenge, String Request, String Method, String [] Credentials);

    void onMessage(String Message);
}
