/*
 * Float property whose value is a fraction of a path's length. Setting it finds the point at that
 * distance along the path and writes it to the wrapped point property. The position array and
 * PointF are reused on every set, so the target receives the same PointF object each time.
 */
package app;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

/**
 * Float property in [0, 1] that moves the target point property along a path.
 */
public final class PathAnimProperty extends Property {

    public final Property target;
    public final PathMeasure pathMeasure;
    public final float pathLength;
    public final float[] position = new float[2];
    public final PointF point = new PointF();
    public float progress;

    public PathAnimProperty(Property target, Path path) {
        super(Float.class, target.getName());
        this.target = target;
        pathMeasure = new PathMeasure(path, false);
        pathLength = pathMeasure.getLength();
    }

    @Override
    public Object get(Object object) {
        return progress;
    }

    @Override
    public void set(Object object, Object value) {
        this.progress = ((Float) value);
        // A progress of 0.5 on a path 200 long samples the point 100 units in; passing null skips
        // the tangent output.
        pathMeasure.getPosTan(progress * pathLength, position, null);
        point.x = position[0];
        point.y = position[1];
        target.set(object, point);
    }
}
