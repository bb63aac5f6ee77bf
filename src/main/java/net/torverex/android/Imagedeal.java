/*
 * Lets the user pick a picture from the camera or the gallery, then moves an ImageView's picture
 * by editing its image matrix: fixed rotations and zoom steps, fitting, centring, and one-finger
 * drag or two-finger pinch. Each transform starts from a copy of the view's current matrix taken
 * by matrixOf and ends with setImageMatrix. Gesture state lives in the one instance from getdeal;
 * stop resets it and drops the instance.
 */
package net.torverex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenmeto.jni.vsapi;

import net.torverex.android.util.ImageFileHelper;

import java.io.File;

/**
 * 图片处理：选择图片（拍照或相册），旋转、缩放、居中和手势拖动缩放
 */
public class Imagedeal {

	private static Imagedeal deal;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * Gesture state kept between touch events: matrix is shown while moving, savedMatrix holds the
	 * matrix at the gesture's start, start is the first finger's down point, mid is the pinch
	 * centre and oldDist is the finger spacing when the pinch began.
	 */
	private int mode = NONE;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	public static Imagedeal getdeal() {
		if (deal == null)
			deal = new Imagedeal();
		return deal;
	}

	/**
	 * 选择图片：拍照的请求码为requestCode，相册的为requestCode+1。
	 * 拍照的图片Uri保存在vsapi的"URI"中，相册的Uri在返回的Intent中
	 */
	public void choose(final int requestCode, final Activity act) {
		String[] items = { "拍照", "从相册选择" };
		new AlertDialog.Builder(act).setTitle("选择图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							ImageFileHelper.md();
							File file = new File(vsapi.sHomeDir + "/cache/images", System.currentTimeMillis() + ".jpg");
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
							values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
							Uri uri = null;
							try {
								uri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// When the MediaStore insert fails or returns null, a file Uri on the
							// cache path is used instead.
							if (uri == null)
								uri = Uri.fromFile(file);
							vsapi.setString(null, "URI", uri.toString());
							Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							// The camera is told to write the photo to uri; gallery picks use
							// requestCode + 1, so the two results can be told apart.
							act.startActivityForResult(it, requestCode);
						} else {
							Intent it = new Intent(Intent.ACTION_PICK);
							it.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							act.startActivityForResult(it, requestCode + 1);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 旋转缩放：0 右转90度，1 左转90度，2 放大，3 缩小，4 缩放到适合控件大小。
	 * isCenter为true时处理后将图片居中
	 */
	public void turn(int code, ImageView iv, Context context, boolean isCenter) {
		Drawable d = iv.getDrawable();
		if (d == null)
			return;
		Matrix m = matrixOf(iv);
		float vw = width(iv, context), vh = height(iv, context);
		// r is the drawable's bounds after the current matrix, so rotations turn the picture about
		// its own visible centre.
		RectF r = rect(m, d);
		switch (code) {
		case 0:
			m.postRotate(90, r.centerX(), r.centerY());
			break;
		case 1:
			m.postRotate(-90, r.centerX(), r.centerY());
			break;
		case 2:
			// Zoom steps scale about the view centre and undo each other: 1.25 × 0.8 = 1.
			m.postScale(1.25f, 1.25f, vw / 2, vh / 2);
			break;
		case 3:
			m.postScale(0.8f, 0.8f, vw / 2, vh / 2);
			break;
		case 4:
			if (r.width() > 0 && r.height() > 0) {
				// The fit scale is the smaller ratio, e.g. a 720×1280 view and a 1440×960 picture
				// give min(0.5, 1.33) = 0.5, so 720×480; it scales about the origin, and centring
				// afterwards moves it into place.
				float s = Math.min(vw / r.width(), vh / r.height());
				m.postScale(s, s);
			}
			break;
		}
		iv.setImageMatrix(m);
		if (isCenter || code == 4)
			center(true, true, false, iv);
	}

	/**
	 * 图片居中：horizontal水平居中，vertical垂直居中，fit为true时先缩放到适合控件大小
	 */
	public void center(boolean horizontal, boolean vertical, boolean fit, ImageView iv) {
		Drawable d = iv.getDrawable();
		if (d == null)
			return;
		Matrix m = matrixOf(iv);
		float vw = width(iv, iv.getContext()), vh = height(iv, iv.getContext());
		RectF r = rect(m, d);
		if (fit && r.width() > 0 && r.height() > 0) {
			float s = Math.min(vw / r.width(), vh / r.height());
			m.postScale(s, s);
			r = rect(m, d);
		}
		float dx = 0, dy = 0;
		// dx moves the mapped left edge to where a centred picture starts, e.g. view width 720,
		// left 100 and width 400 give dx = 160 − 100 = 60.
		if (horizontal)
			dx = (vw - r.width()) / 2 - r.left;
		if (vertical)
			dy = (vh - r.height()) / 2 - r.top;
		m.postTranslate(dx, dy);
		iv.setImageMatrix(m);
	}

	/**
	 * 手势：单指拖动，双指缩放
	 */
	public void set(View v, MotionEvent event) {
		ImageView iv = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture starts from the view's current matrix, so earlier turns and centring
			// are kept.
			matrix.set(matrixOf(iv));
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Pinches with fingers 10 px apart or closer are ignored, and the mode stays as it
			// was.
			if (oldDist > 10f) {
				matrix.set(matrixOf(iv));
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		// Lifting any finger ends the gesture; the finger that remains moves nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Each move is applied to savedMatrix rather than to the last move, so offsets and
				// scales do not compound.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				iv.setImageMatrix(matrix);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The scale is the ratio to the spacing at pinch start, e.g. 200 px growing to
					// 300 px gives 1.5 about mid.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
					iv.setImageMatrix(matrix);
				}
			}
			break;
		}
	}

	/**
	 * 释放
	 */
	public void stop() {
		// Resetting the state and dropping deal makes the next getdeal start fresh.
		mode = NONE;
		matrix.reset();
		savedMatrix.reset();
		deal = null;
	}

	// 当前图片矩阵，控件改为按矩阵显示
	private Matrix matrixOf(ImageView iv) {
		// The copy keeps edits off the view until setImageMatrix; the view uses imageMatrix only
		// in MATRIX scale type, hence the switch.
		Matrix m = new Matrix(iv.getImageMatrix());
		if (iv.getScaleType() != ImageView.ScaleType.MATRIX) {
			iv.setScaleType(ImageView.ScaleType.MATRIX);
		}
		return m;
	}

	private RectF rect(Matrix m, Drawable d) {
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(r);
		return r;
	}

	// 控件尚未布局时用屏幕大小
	private float width(ImageView iv, Context context) {
		int w = iv.getWidth();
		return w > 0 ? w : context.getResources().getDisplayMetrics().widthPixels;
	}

	private float height(ImageView iv, Context context) {
		int h = iv.getHeight();
		return h > 0 ? h : context.getResources().getDisplayMetrics().heightPixels;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
