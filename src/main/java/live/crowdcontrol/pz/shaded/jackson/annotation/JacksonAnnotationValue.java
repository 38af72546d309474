package live.crowdcontrol.pz.shaded.jackson.annotation;

import java.lang.annotation.Annotation;

/**
 * marker interface to indicate {@link Annotation}s that hold a value.
 */
public interface JacksonAnnotationValue<A extends Annotation> {
    /**
     * Returns the annotation type whose value this object holds.
     */
    Class<A> valueFor();
}
