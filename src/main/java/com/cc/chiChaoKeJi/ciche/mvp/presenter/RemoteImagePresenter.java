/*
 * Loads the welcome-page image and prefers a copy saved on disk. If the URL recorded in shared
 * preferences matches the request, the bitmap is read from the local file. Otherwise
 * RemoteImageModel downloads it, the body is written under GlobleConstant.ImagePath, the URL and
 * file path are recorded, and the bitmap is decoded from that file. mImgUrl and mImgName are set
 * per request and read when the download completes, so one request should finish before the next
 * starts.
 */
package com.cc.chiChaoKeJi.ciche.mvp.presenter;

import android.graphics.Bitmap;
import android.util.Log;

import com.cc.chiChaoKeJi.chichaolibrary.GlobleConstant;
import com.cc.chiChaoKeJi.chichaolibrary.ImageUtil;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IOnLoadDataListListener;
import com.cc.chiChaoKeJi.ciche.mvp.model.Interface.IWelcomePage;
import com.cc.chiChaoKeJi.ciche.mvp.model.RemoteImageModel;
import com.cc.chiChaoKeJi.ciche.utils.L;
import com.cc.chiChaoKeJi.ciche.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class RemoteImagePresenter extends PresenterBase implements IOnLoadDataListListener<ResponseBody> {
    private IWelcomePage mView;
    private RemoteImageModel mRemoteImageModel;
    /**
     * Set by getRemoteImage and read in onSuccess to name the saved file and record its source
     * URL.
     */
    private String mImgUrl;
    private String mImgName;

    public RemoteImagePresenter(IWelcomePage view) {
        mView = view;
        mRemoteImageModel = new RemoteImageModel();
        // Progress is shown at construction; it is hidden once the image is shown or fails to load.
        mView.showProgress();

    }

    public void getRemoteImage(String imgUrl) {
         mImgUrl = imgUrl;
        // The file name derived from the URL is both where a download is saved and where the local
        // lookup reads from.
        mImgName = ImageUtil.getFileNameByPath(imgUrl);
        Bitmap tempresult = null;
        //在执行网络请求之前先去本地找，如果没有，再去下载服务器的
        if ((SPUtils.get(getMyView(), "adPictureUrl", "")).equals(imgUrl)) {
            L.d("从本地获取图片");
            // The stored URL is written only at the end of a successful writeResponseBodyToDisk.
            // If getLocalBitmap still returns null, the request falls through to a download.
            tempresult = ImageUtil.getLocalBitmap(mImgName);
        }
        if (tempresult != null) {
            //本地有直接更新UI显示
            mView.newBitmap(tempresult);
            mView.hideProgress();
        } else {
            mRemoteImageModel.loadData(this, imgUrl);
        }
    }

    /**
     * 成功， RxJava线程调度 走的是主线程
     */
    @Override
    public void onSuccess(ResponseBody data) {
        mView.newBitmap(ConvertResponseBodyToBitmap(data));
        mView.hideProgress();
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("onFailure", e.toString());
        mView.hideProgress();
        mView.showLoadFailMsg();
    }

    /**
     * Returns null when writing fails, and in that case newBitmap receives null.
     */
    private Bitmap ConvertResponseBodyToBitmap(ResponseBody body) {
        if (body != null) {
            L.d("收到的responseBody不为空！");
        }
        boolean writtenToDisk = writeResponseBodyToDisk(body,mImgName,mImgUrl);
        if (writtenToDisk) {
            Bitmap bitmap = ImageUtil.getLocalBitmap(mImgName);
            return bitmap;
        }
        return null;
    }

    /**
     * Streams the body in 4096-byte chunks to ImagePath/fileName, then records the saved path and
     * the source URL in shared preferences. Returns true only when the copy and flush succeed. The
     * outer catch also turns an IOException thrown while closing the streams into false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, String fileName, String fileUrl) {
        try {
            File futureStudioIconFile = new File(GlobleConstant.ImagePath, fileName);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[4096];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(futureStudioIconFile);
                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                    // Whole-number percentage: after 4096 of 16384 bytes this logs 409600 / 16384
                    // = 25.
                    L.d("file download: " + (fileSizeDownloaded * 100) / fileSize);
                    L.d("file download: " + fileSizeDownloaded + " of " + fileSize);
                }
                outputStream.flush();
                // Both keys are written only after the whole body is flushed, so a failed write
                // leaves the previously stored URL and path unchanged.
                SPUtils.put(getMyView(), "adPictureAddress", GlobleConstant.ImagePath + File.separator + fileName);
                SPUtils.put(getMyView(), "adPictureUrl", fileUrl);
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }
}
