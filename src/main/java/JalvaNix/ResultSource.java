package JalvaNix;

public abstract interface ResultSource extends RowSource {}
