/*
 * Animates a 3D turn of a view about a vertical axis through a given point, from one angle to
 * another over a set duration after a start offset. initialize creates the Camera that
 * applyTransformation reuses each frame, so it must run before the first frame, which the
 * framework does.
 */
package de.brinobex.common;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
    /**
     * Set in initialize, not in the constructor.
     */
    private Camera camera;

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, long duration, long offset)
    {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;

        setDuration(duration);
        setStartOffset(offset);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Angle
        float degrees = this.fromDegrees + ((this.toDegrees - this.fromDegrees) * interpolatedTime);

        // Rotate around the Y axis through the given center
        final Matrix matrix = t.getMatrix();
        // save and restore keep the camera's changes from adding up across frames.
        camera.save();
        camera.translate(0.0f, 0.0f, 1.0f);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Camera rotates about the origin, so the center is moved to the origin before the
        // rotation and back after it. For example, centerX 50 turns the view about x 50.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
