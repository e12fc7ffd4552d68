package JalvaNix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.json.JsonReadFeature;

import java.io.IOException;

/**
 * Checks that a text is one JSON value (strict unless lenient), over jackson-core.
 */
public class JsonValueParser {
    private static final JsonFactory STRICT = new JsonFactory();
    private static final JsonFactory LENIENT = JsonFactory.builder()
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES,
                    JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA,
                    JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS)
            .build();

    private boolean lenient;
    private boolean keepValues;
    private String input;
    private JsonParser parser;

    public void reset() {
        input = null;
        parser = null;
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public void setKeepValues(boolean keepValues) {
        this.keepValues = keepValues;
    }

    public void setInput(String input) {
        this.input = input;
    }

    /**
     * Reads the first value of the input; the values themselves are not kept.
     */
    public Object parse() throws InvalidJsonException {
        try {
            parser = (lenient ? LENIENT : STRICT).createParser(input);
            if (parser.nextToken() == null) {
                throw new InvalidJsonException("No JSON value in the input");
            }
            parser.skipChildren();
            return null;
        } catch (IOException e) {
            throw new InvalidJsonException(e.getMessage());
        }
    }

    /**
     * Checks that nothing but white space follows the value.
     */
    public void finish() throws InvalidJsonException {
        try {
            if (parser.nextToken() != null) {
                throw new InvalidJsonException("Unexpected content after the JSON value at " + parser.currentTokenLocation());
            }
            parser.close();
        } catch (IOException e) {
            throw new InvalidJsonException(e.getMessage());
        }
    }
}
