package live.crowdcontrol.pz.shaded.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * More specific variant of {@link JacksonAnnotation} which indicates
 * annotations that are "meta annotations".
 * Such annotations are caught and handled Jackson will "dig inside"
 * them to find actual annotations for introspection purposes.
 *<p>
 * For example, some frameworks define custom composite annotations
 * like:
 *<pre>
 *  &#64;JsonSerialize(using=MoneySerializer.class)
 *  &#64;JsonDeserialize(using=MoneyDeserializer.class)
 *  public @interface MyMoneyAnnotation { }
 *</pre>
 * so that rather than annotating properties using individual Jackson annotations,
 * you may annotate them like:
 *<pre>
 *  public class Entry {
 *    // implicitly calls "MoneySerializer"
 *    &#64;MyMoneyAnnotation
 *    public Number dollars;
 *  }
 *</pre>
 * and have those annotations linked to handlers from the meta-annotation.
 * While some frameworks indicate this by specifying an Annotation marker,
 * Jackson's "digs into" ALL annotations that has this meta-annotation
 * (or, more precisely, all ANNOTATION_TYPE annotation instances that
 * have at least one annotation with this meta-annotation).
 *
 */
@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JacksonAnnotationsInside { }
