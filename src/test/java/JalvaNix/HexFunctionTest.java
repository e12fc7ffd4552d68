package JalvaNix;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

public class HexFunctionTest {
    static FunctionDescriptor hex() {
        assertNotNull(CapabilityRegistry.capabilities);
        return FunctionRegistry.get("hex");
    }

    static String refused(Object... args) {
        try {
            fail("gave " + hex().evaluate(new EvalContext(), args));
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void numbersAndStringsToUpperCaseHex() throws Exception {
        FunctionDescriptor hex = hex();
        assertTrue(hex instanceof HexFunction);
        EvalContext ctx = new EvalContext();
        assertEquals("FF", hex.evaluate(ctx, new Object[] {255}));
        assertEquals("1000", hex.evaluate(ctx, new Object[] {new BigDecimal("4096")}));
        assertEquals("FFFFFFFFFFFFFFFF", hex.evaluate(ctx, new Object[] {(byte) -1}));
        assertEquals("2A", hex.evaluate(ctx, new Object[] {42.9d}));
        assertEquals("48692A", hex.evaluate(ctx, new Object[] {"Hi*"}));
        assertNull(hex.evaluate(ctx, new Object[] {null}));
    }

    @Test
    public void otherValuesAndArgumentCountsRefused() {
        assertEquals("The parameter is not a valid value.", refused(Boolean.TRUE));
        assertEquals("The parameter is not a valid value.", refused(new java.util.Date()));
        assertEquals("Wrong number of arguments for the function HEX.", refused(1, 2));
        assertEquals("Wrong number of arguments for the function HEX.", refused());
    }
}
