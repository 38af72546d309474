package live.crowdcontrol.pz.shaded.jackson.annotation;

/**
 * Enumeration that defines basic nulls handling strategies.
 */
public enum Nulls
{
    /**
     * Value that means that nulls are to be set as is; that is, given
     * {@code null} will be passed as the value.
     */
    SET,

    /**
     * Value that means that {@code null} values will simply be skipped,
     * leaving the POJO property as is, rather than setting to {@code null}.
     */
    SKIP,

    /**
     * Value that means that when {@code null} is seen, an exception should
     * be thrown to indicate the invalid case.
     */
    FAIL, 
    
    /**
     * Value that means that {@code null} is mapped to "empty value"
     * of the property; meaning Java {@code null} for POJOs, and whatever
     * deserializer defines otherwise (something like "empty String" for
     * Strings, and so-called Empty Collections/arrays for containers).
     */
    AS_EMPTY,

    /**
     * Value that means that what ever the default handling would
     * be used.
     */
    DEFAULT
}
