/*
 * Shows a network image as a circle by overriding setImageBitmap. Each non-null bitmap is cropped
 * to a square of its shorter side, drawn as a round shape and set as a BitmapDrawable. The context
 * kept by every constructor supplies the resources for that drawable.
 */
package com.obnolix.driver.DataUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class RoundedCornerNetworkImageView extends NetworkImageView {
    Context mContext;

    public RoundedCornerNetworkImageView(Context context) {
        super(context);
        mContext = context;
    }

    public RoundedCornerNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;

    }

    public RoundedCornerNetworkImageView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, so whatever image was shown before stays in place.
        if (bitmap == null) {
            return;
        }
        setImageDrawable(new BitmapDrawable(mContext.getResources(), getCircularBitmap(bitmap)));
    }


    /**
     * The shader places the source at the origin, so a 200×100 bitmap yields a 100×100 output
     * showing its left square. Pixels outside the rounded shape stay transparent in the new
     * ARGB_8888 bitmap.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        int dim = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        float shortSide = dim;

        // integer half of the side, as a float
        float cornerRadius = dim / 2;

        RectF rect = new RectF(0, 0, shortSide, shortSide);

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        return output;
    }



}
