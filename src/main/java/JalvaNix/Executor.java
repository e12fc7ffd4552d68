package JalvaNix;

public interface Executor {
    ResultSource execute(DriverStatement statement, ParameterList parameters, OptionSet options) throws Exception;
}
