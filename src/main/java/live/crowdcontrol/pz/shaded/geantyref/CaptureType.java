/*
 * Reflection type for a captured wildcard, exposing its bounds, wildcard and type variable; its
 * upper bounds can be reset after creation.
 */
package live.crowdcontrol.pz.shaded.geantyref;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public interface CaptureType extends Type {
    Type[] getUpperBounds();

    void setUpperBounds(Type[] bounds);

    Type[] getLowerBounds();

    TypeVariable<?> getTypeVariable();

    WildcardType getWildcardType();
}
