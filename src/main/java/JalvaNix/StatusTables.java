package JalvaNix;

public class StatusTables {
    private static BaseStatusTable active;

    public static BaseStatusTable getActive() {
        return active;
    }

    public static void setActive(BaseStatusTable table) {
        active = table;
    }
}
