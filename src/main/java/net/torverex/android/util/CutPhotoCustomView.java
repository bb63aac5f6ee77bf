/*
 * Crops a bitmap to a full-width strip half as tall as it is wide, centred vertically, and scales
 * it to 240 px wide. The view paints its 480x240 cacheBitmap. setCanvasBackground only produces
 * resultBitmap, and the private cut640_480Photo draws that result into cacheBitmap and writes
 * cacheBitmap to a JPEG file.
 */
package net.torverex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 剪切画面
 */
public class CutPhotoCustomView extends View {
	int canvas_width = 480;
	int canvas_height = 240;

	int cut_width;
	int cut_height;

	Matrix cut_matrix = new Matrix();

	// 截图的起始位置
	int startx = 0;
	int starty = 0;
	// 声明画布
	Canvas cutCanvas = null;
	// 声明画布的绘制对象bitmap
	Bitmap cacheBitmap = null;
	Bitmap resultBitmap = null;

	public CutPhotoCustomView(Context context) {
		super(context);
		// 初始化cacheBitmap
		cacheBitmap = Bitmap.createBitmap(canvas_width, canvas_height,
				Bitmap.Config.ARGB_8888);
		cutCanvas = new Canvas();
		// 将画布绘制到cacheBitmap上
		cutCanvas.setBitmap(cacheBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(cacheBitmap, (float) 0, (float) 0, null);
	}

	private void cut640_480Photo(String file_name) {
		// Needs setCanvasBackground to have run first, because resultBitmap is null until then.
		// The crop lands at the top-left of cacheBitmap, over whatever was drawn there before.
		cutCanvas.drawBitmap(resultBitmap, (float) 0, (float) 0, null);
		String path = "/mnt/sdcard/DCIM/Camera/";
		File ff = new File(path);
		if (!ff.exists()) {
			ff.mkdirs();
		}
		path = path + file_name + ".jpg";
		try {
			File f = new File(path);
			// An existing file of the same name is deleted, and the new file is written as JPEG at
			// quality 85.
			if (f.exists()) {
				f.delete();
			}

			FileOutputStream out = new FileOutputStream(new File(path));
			cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap setCanvasBackground(Bitmap bitmap) {

		if (bitmap.getWidth() > bitmap.getHeight()) {
			// 横屏
			cut_width = bitmap.getWidth();
			cut_height = bitmap.getWidth() / 2;
			// Both scale factors equal 480 / (2 * width), so the crop becomes 240 px wide. For
			// example, 1280x720 gives a 1280x640 strip from y = 40, scaled by 0.1875 to 240x120.
			float xb = (float) canvas_width / (cut_width * 2);
			float yb = (float) canvas_height / (cut_height * 2);

			cut_matrix.setScale(xb, yb);
			// When the image is more than twice as wide as it is tall, the strip would overrun, so
			// the full height is taken from the top. For example, 1920x800 keeps all 800 rows and
			// scales by 0.125 to 240x100.
			if (bitmap.getHeight() < cut_height) {
				starty = 0;
				// 裁减图片
				resultBitmap = Bitmap.createBitmap(bitmap, 0, starty, cut_width,
						bitmap.getHeight(), cut_matrix, true);
			} else {
				starty = (bitmap.getHeight() - cut_height) / 2;
				// 裁减图片
				resultBitmap = Bitmap.createBitmap(bitmap, 0, starty, cut_width,
						cut_height, cut_matrix, true);
			}
		} else if (bitmap.getWidth() <= bitmap.getHeight()) {
			// 竖屏
			cut_width = bitmap.getWidth();
			// Here the height is at least the width, so the half-width strip always fits and needs
			// no check like the landscape branch.
			cut_height = bitmap.getWidth() * 1 / 2;
			float xb = (float) canvas_width / (cut_width * 2);
			float yb = (float) canvas_height / (cut_height * 2);
			cut_matrix.setScale(xb, yb);
			// The strip is centred. For example, a 600x900 image gives a 300 px strip from y=300.
			starty = (bitmap.getHeight() - cut_height) / 2;
			// 裁减图片
			resultBitmap = Bitmap.createBitmap(bitmap, 0, starty, cut_width,
					cut_height, cut_matrix, true);
		}

		return resultBitmap;
	}

}
