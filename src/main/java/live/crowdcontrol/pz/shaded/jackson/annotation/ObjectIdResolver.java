package live.crowdcontrol.pz.shaded.jackson.annotation;

/**
 * Pluggable helper class used with Object Identity feature (see
 * {@link JsonIdentityInfo}) to remove ambiguity regarding resolution
 * of Object Ids.
 * Normally Jackson will make certain assumptions when attempting
 * to resolve Ids; but in some cases these do not hold and readers
 * (Java Object) need to implement their own strategies.
 * When that is needed, readers may create and
 * configure one of these resolvers through specific annotations,
 * using methods like {@link JsonIdentityInfo#resolver()}.
 *<p>
 * Note that serialization side should not need this abstraction;
 * thus at this point is only applicable together with Jackson
 * readers like <code>ObjectMapper.readValue()</code>.
 *<p>
 * Resolver is also used to create a new resolver, using {@link #newForDeserialization},
 * usually when <code>ObjectMapper.readValue</code> is called, see more in {@link #newForDeserialization}.
 *<p>
 * Note that a resolver instance MAY be shared during deserialization, so every class
 * implementing this interface has to consider thread safety issues.
 */
public interface ObjectIdResolver
{
    /**
     * Method called when an Object Id is encountered.
     *
     * @param id Object id assigned to Object
     *   (note: need not be the full Object Id; just a key to resolve to full Object Id)
     * @param pojo POJO referenced by specified id; null if not (yet) known
     */
    void bindItem(ObjectIdGenerator.IdKey id, Object pojo);

    /**
     * Method called when an Object Reference is encountered.
     * Not all Id mappings have to be complete (that is, within the deserialization process);
     * however, all id mappings must by the time resolution of
     * {@link com.fasterxml.jackson.databind.ObjectReader} reading in a root value
     * ends.
     *<p>
     * Note that reference may be unresolvable; if so, this can
     * either be flagged as an error -- by calling
     * {@link com.fasterxml.jackson.databind.DeserializationContext#reportUnresolvedObjectId}
     * -- or, if {@link com.fasterxml.jackson.databind.DeserializationFeature#FAIL_ON_UNRESOLVED_OBJECT_IDS}
     * is disabled, ignored with null, or, if implementation prefers,
     * a placeholder can be created.
     *
     * @param id Object id to resolve
     *
     * @return Object matching given id, or null if none found
     */
    Object resolveId(ObjectIdGenerator.IdKey id);

    /**
     * Accessor for getting an instance that can be used for handling
     * Object Identity for deserialization of a value.
     * Usual behavior is to simply return this instance,
     * but let's leave decision to actual handler.
     *<p>
     * For most use cases it is desired to returned <b>this</b>: but in
     * case it is necessary to keep Object Id definitions separate per
     * call tree, may dynamically construct new instances.
     * This can be useful in templating or aggregation systems.
     *
     * @param context DeserializationContext to allow access to actual id resolver
     *    if appropriate. Not needed for all construction calls, may be null.
     */
    ObjectIdResolver newForDeserialization(Object context);

    /**
     * Method for checking whether this instance can be used as the
     * resolver for given identifier.
     */
    boolean canUseFor(ObjectIdResolver resolverType);
}
