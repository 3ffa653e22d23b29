/*
 * Dialog built in code with three buttons. The camera choice creates a target file and a
 * FileProvider Uri, stores both in AppConstants and starts the capture. The gallery choice starts
 * an image pick. Both results arrive in the host activity's onActivityResult with REQUEST_CAMERA
 * or REQUEST_GALLERY, and that handler reads the camera file back from AppConstants.
 */
package com.vallevan.system.moffice.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vallevan.system.moffice.kit.AppConstants;

import java.io.File;

/**
 * 网页上传图片：选择拍照（请求码 2）或相册（请求码 3），结果由页面的 onActivityResult 处理。
 */
public class SelectDialog extends Dialog {
    public static final int REQUEST_CAMERA = 2;
    public static final int REQUEST_GALLERY = 3;
    /**
     * Must match a FileProvider declared for the app, otherwise getUriForFile throws
     * IllegalArgumentException.
     */
    private static final String AUTHORITY = "healthapp.shunkangtiyu.com.fileprovider";
    private final Activity activity;

    public SelectDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button("拍照", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before launching, so the dialog is gone when the user comes back.
                dismiss();
                openCamera();
            }
        }));
        layout.addView(button("从相册选择", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                SelectDialog.this.activity.startActivityForResult(intent, REQUEST_GALLERY);
            }
        }));
        layout.addView(button("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss fires any OnCancelListener, so the host can tell a
                // cancel from a choice.
                cancel();
            }
        }));
        setContentView(layout);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * 拍照前记下照片路径与 Uri，页面收到结果后从这里取。
     */
    private void openCamera() {
        // The app-specific external pictures folder; it is null when external storage is
        // unavailable, and the internal folder is used instead.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // The folder has to exist before the camera app writes the photo into it.
        dir.mkdirs();
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, photo);
        // Saved before the launch so the result handler can find the file; each new capture
        // overwrites the earlier path and Uri.
        AppConstants.getInstance().setImagePaths(photo.getAbsolutePath());
        AppConstants.getInstance().setCameraUri(uri);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app write to, and read from, the FileProvider Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }
}
