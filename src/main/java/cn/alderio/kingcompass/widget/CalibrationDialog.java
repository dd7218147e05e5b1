/*
 * Dialog that shows a calibration guide: onCreate sets the layout and title and plays an animation
 * from the app's assets in an image view, and the OK button only dismisses it.
 */
package cn.alderio.kingcompass.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import cn.alderio.kingcompass.R;

import com.bumptech.glide.Glide;

public class CalibrationDialog extends AppCompatDialog {


    private ImageView guideImageView;
    private Button okButton;

    public CalibrationDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_calibration);
        setTitle(R.string.calibration);

        // These lookups must come after setContentView, or they find no views and return null.
        guideImageView = findViewById(R.id.guide_iv);
        okButton = findViewById(R.id.btn_ok);

        okButton.setOnClickListener(this::onOkClicked);

        Glide.with(guideImageView).load("file:///android_asset/calibration.gif").into(guideImageView);
    }

    private void onOkClicked(View v) {
        dismiss();
    }
}
