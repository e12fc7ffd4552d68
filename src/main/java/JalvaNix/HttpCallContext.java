package JalvaNix;

public class HttpCallContext {
    public static class Response {
        private int status = 200;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    public static class Schema {
        public String getHttpMethod() {
            throw new UnsupportedOperationException();
        }

        public String getHeader(String name) {
            throw new UnsupportedOperationException();
        }
    }

    private Response response = new Response();
    private Schema schema;

    public Response getResponse() {
        return response;
    }

    public Schema getSchema() {
        return schema;
    }
}
