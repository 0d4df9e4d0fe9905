/*
 * Shows the amount and optional tip passed in the launching intent and hosts a full-size drawing
 * view for the signature. On Accept it renders that view to a PNG, Base64-encodes it, hands it to
 * the static BaseReader listener and finishes. The reader must have set that listener before this
 * screen opens, since onClick calls it directly.
 */
package sr.pago.sdk.signature;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import sr.pago.sdk.R;
import sr.pago.sdk.readers.BaseReader;

/**
 * The customer signs a payment with a finger. Accept hands the drawing, as a base64 PNG, to
 * BaseReader.onSignatureCompleteListener and closes the screen.
 */
public class SignatureActivity extends Activity {

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        ((TextView) findViewById(R.id.txt_amount)).setText("$" + getIntent().getStringExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY"));
        String tip = getIntent().getStringExtra("SIGNATURE_TRANSACTION_TIP_KEY");
        if (tip != null) {
            TextView txtTip = findViewById(R.id.txt_tip);
            txtTip.setText("Propina: $" + tip);
            txtTip.setVisibility(View.VISIBLE);
        }
        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(pad,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before finish, so the image is taken while the view still has its laid-out
                // size.
                BaseReader.onSignatureCompleteListener.onSignatureProcessComplete(pad.toBase64Png());
                finish();
            }
        });
    }

    /** Draws the finger's strokes. */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN starts a new sub-path at the touch point and MOVE extends it with straight
            // segments. Other actions add nothing, so all strokes live in one Path and stay drawn.
            if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
            else if (event.getAction() == MotionEvent.ACTION_MOVE) path.lineTo(event.getX(), event.getY());
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving MOVE events.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        String toBase64Png() {
            // Math.max covers a view that was never laid out. A 0×0 size would make createBitmap
            // throw, so a 1×1 bitmap is used instead.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White is filled first because the view draws only black strokes; without it the PNG
            // background would be transparent.
            canvas.drawColor(Color.WHITE);
            draw(canvas);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }
    }
}
