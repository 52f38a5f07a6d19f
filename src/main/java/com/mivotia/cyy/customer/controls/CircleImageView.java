/*
 * Draws the view's bitmap clipped to a circle. The circle's diameter is the shorter side of the
 * view. The image is scaled so that its shorter side fills the circle, and it is centred.
 * Drawables that are not bitmaps, and views with no size yet, fall back to normal ImageView
 * drawing.
 */
package com.mivotia.cyy.customer.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形显示图片的ImageView（头像）
 */
public class CircleImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Only a BitmapDrawable provides a Bitmap for the shader, and a zero width or height would
		// give a radius of 0.
		if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		// 图片缩放到填满圆形区域
		float scale = 2 * radius / Math.min(bm.getWidth(), bm.getHeight());
		// Example: a 100x100 view with a 200x400 bitmap gives radius 50 and scale 0.5, so the
		// scaled image is 100x200.
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Centres the scaled image. In the example the offset is (50-50, 50-100) = (0, -50), so
		// equal amounts are cut from the top and bottom.
		matrix.postTranslate(getWidth() / 2f - bm.getWidth() * scale / 2f,
				getHeight() / 2f - bm.getHeight() * scale / 2f);
		// CLAMP repeats the edge pixels if any part of the circle falls outside the scaled image.
		BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
