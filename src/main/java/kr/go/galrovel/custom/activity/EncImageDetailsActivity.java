/*
 * Shows one picture full screen and returns RESULT_OK or RESULT_CANCELED through two buttons. The
 * "imagePath" extra is either decrypted as an image or, in video mode, used directly for a
 * thumbnail. The zoomMode extra picks which of two ImageViews shows the bitmap, and the other is
 * hidden.
 */
package kr.go.galrovel.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import kr.go.galrovel.R;
import kr.go.galrovel.crypto.EncFileUtil;

public class EncImageDetailsActivity extends Activity {
	
	private int okButtonId = 0;
	private int cancelButtonId = 0;
	
	/**
	 * Ids are resolved by name at runtime, so the layout must define okBtn and cancelBtn;
	 * getIdentifier returns 0 when a name is absent.
	 */
	private void loadButtonIds( Context context ) {
		Resources res = context.getResources();
		
		okButtonId = res.getIdentifier("okBtn", "id", context.getPackageName());
		cancelButtonId = res.getIdentifier("cancelBtn", "id", context.getPackageName());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_details_activity);
		
		loadButtonIds(this);
		
		findViewById(cancelButtonId).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				EncImageDetailsActivity.this.setResult( RESULT_CANCELED );
				EncImageDetailsActivity.this.finish();
			}
		});
		
		findViewById(okButtonId).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				EncImageDetailsActivity.this.setResult( RESULT_OK );
				EncImageDetailsActivity.this.finish();
			}
		});
		
		// Without extras the activity treats the path as an image and uses the non-zoom view.
		boolean isImg = getIntent().getBooleanExtra("imageMode", true);
		boolean isZoom = getIntent().getBooleanExtra("zoomMode", false);
		
        Bitmap image = null;

        final String imagePath = getIntent().getStringExtra("imagePath");
        if( isImg ) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and height, a quarter of the pixels: a 4000x3000 image becomes
            // 2000x1500.
            options.inSampleSize = 2;
            
        	// imagePath is expected to end in ".enc": "/a/b.jpg.enc" is stripped to "/a/b.jpg",
        	// and readEncryptedFile opens "/a/b.jpg.enc" again.
        	byte[] data = EncFileUtil.readEncryptedFile(EncFileUtil.stripEncExtension(imagePath));
        	// When decryption yields null, image stays null and the view shows no bitmap.
        	if( data != null ) {
        		BitmapFactory.decodeByteArray(data, 0, data.length, options);
        		image = BitmapFactory.decodeByteArray(data, 0, data.length ,options);
        	}
        } else {
        	// Video paths are read as they are, with no decryption.
        	image = ThumbnailUtils.createVideoThumbnail(imagePath,
                    MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        }
        
        if( isZoom ) {
        	ImageView iv = (ImageView)findViewById(R.id.zoom_image);
        	iv.setImageBitmap(image);
        	((ImageView) findViewById(R.id.image)).setVisibility(View.GONE);
        	iv.setVisibility(View.VISIBLE);
        } else {
	        ImageView iv = (ImageView) findViewById(R.id.image); 
	        iv.setImageBitmap(image);
	        ((ImageView) findViewById(R.id.zoom_image)).setVisibility(View.GONE);
	        iv.setVisibility(View.VISIBLE);
        }
	}
}
