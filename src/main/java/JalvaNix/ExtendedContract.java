package JalvaNix;

public interface ExtendedContract extends DriverContract {}
