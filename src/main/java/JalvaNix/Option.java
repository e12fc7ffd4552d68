package JalvaNix;

public enum Option {
    AllowQueryPassThroughForSP, AllowUpdatesWithoutKey, CreateSchemaProcedures, CustomizedCapabilities, Dialect,
    EnforceStoredProcedureOutputSchema, ExpandAsteriskColumn, ExternalBulkInfoColumns, FlexibleSchema,
    IdentifierCloseQuote, IdentifierOpenQuote, KeyProperties, NormalizationOptions, QueryEvaluation,
    RebuildExecIntoCall, RebuildSPIntoCall, ServerSideFunctions, SourceResolvesAliases, SourceResolvesFunctions,
    SupportDeleteAll, SupportInsertSelect, SupportSchemaOnlyQuery, SupportTransaction, SystemFunctions,
    UseStoredProcedureIdentifiers
}
