/*
 * Gives screens built on it a typed image-view lookup and turns the photo picked through
 * UtiltyHelper.ShowPhotoUploadSelectDlg into a saved JPEG plus a Bitmap message. The picker leaves
 * its handler and square flag in UtiltyHelper static fields. When the camera or gallery returns,
 * onActivityResult reads those fields, writes the file at WSHttpRequest.PhotoResultPath and only
 * then tells the handler.
 */
package com.elvinex.waiws.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.network.WSHttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 普通页面的基类：有 BaseFragmentAct 的全部功能，另加 findImageViewByID，
 * 并接收 UtiltyHelper.ShowPhotoUploadSelectDlg 选好的头像。
 */
public class BaseAct extends BaseFragmentAct {

	/**
	 * 
	 * 用ID 找ImageView的方法
	 * 
	 */
	public ImageView findImageViewByID(int id) {
		// The cast throws ClassCastException if the id belongs to a view that is not an ImageView;
		// an id not found in the layout gives null.
		ImageView iv = (ImageView) findViewById(id);
		return iv;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed up first, so request codes other than the two photo codes still
		// reach the parent class.
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == UtiltyHelper.PHOTO_CAMERA || requestCode == UtiltyHelper.PHOTO_GALLERY)
				&& resultCode == RESULT_OK && data != null) {
			try {
				Bitmap bitmap;
				if (requestCode == UtiltyHelper.PHOTO_CAMERA) {
					// 没指定输出文件时，相机在 "data" 里返回缩略图
					bitmap = (Bitmap) data.getExtras().get("data");
				} else {
					// 相册原图可能很大，先读尺寸，缩到约 400 像素再解码
					BitmapFactory.Options op = new BitmapFactory.Options();
					op.inJustDecodeBounds = true;
					InputStream in = getContentResolver().openInputStream(data.getData());
					BitmapFactory.decodeStream(in, null, op);
					in.close();
					// The sample size is the shorter side divided by 400, at least 1: a 3000x4000
					// image gives 3000/400 = 7, and the decoder may round that down to a power of
					// two. A short side under 800 gives 1, a full-size decode.
					op.inSampleSize = Math.max(1, Math.min(op.outWidth, op.outHeight) / 400);
					op.inJustDecodeBounds = false;
					in = getContentResolver().openInputStream(data.getData());
					bitmap = BitmapFactory.decodeStream(in, null, op);
					in.close();
				}
				if (UtiltyHelper.mPhotoSquare) {
					int w = bitmap.getWidth(), h = bitmap.getHeight(), s = Math.min(w, h);
					// Center crop: for 600x800, s is 600 and the square starts at (0, 100).
					bitmap = Bitmap.createBitmap(bitmap, (w - s) / 2, (h - s) / 2, s, s);
				}
				// 上传用的是 PhotoResultPath 上的文件，所以先写好再通知
				File file = new File(WSHttpRequest.PhotoResultPath);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// Message 100 carries the Bitmap to whichever handler was passed to
				// ShowPhotoUploadSelectDlg most recently.
				UtiltyHelper.mPhotoHandler.obtainMessage(100, bitmap).sendToTarget();
			} catch (Exception e) {
				// A failure while reading, decoding, cropping or writing ends here with a toast,
				// and the handler gets no message.
				UtiltyHelper.AlertMsg(this, "读取图片失败");
			}
		}
	}
}
