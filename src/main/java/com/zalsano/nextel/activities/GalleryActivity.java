/*
 * Shows an album's images in a ViewPager, with a GalleryListView preview strip kept in step both
 * ways. Selecting a page selects the same preview index, and changing the preview selection moves
 * the pager. Images are queried by the "albumId" extra in ascending sequence order, and rows with
 * no image are removed. Any exception during setup, including an empty query, shows a "nothing to
 * show" toast and finishes the activity. The share menu item sends the current page's image id to
 * ShareActivity.
 */
package com.zalsano.nextel.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsano.nextel.R;
import com.zalsano.nextel.adapters.GalleryPagerAdapter;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.AlbumImageModel;
import com.zalsano.nextel.sharing.ObjectToShare;
import com.zalsano.nextel.widgets.GalleryListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Iterator;
import java.util.List;

public class GalleryActivity extends BaseActivity{

  private ViewPager gallery;
  private GalleryListView galleryPreview;
  public final static String ALBUM_ID = "albumId";

  private DisplayImageOptions options;
  private ImageLoader imageLoader;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    // Resets the view before each load, caches on disk, scales exactly and decodes in RGB_565,
    // which uses 2 bytes per pixel instead of 4 for ARGB_8888. It also applies EXIF orientation
    // and fades images in over 300 ms.
    options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .build();

    // Get singleton instance of ImageLoader
    imageLoader = ImageLoader.getInstance();
    // Initialize ImageLoader with configuration
    imageLoader.init(ImageLoaderConfiguration.createDefault(this));
    
    SQLiteDataHelper helper= getHelperInternal(this);
    try {
      // Ordering by "sequence" ascending fixes the page order; both the pager and the preview use
      // this same list.
      List<AlbumImageModel> images= helper.getAlbumImageDAO().queryBuilder().orderBy("sequence", true).where().eq("album",extras.getInt(ALBUM_ID)).query();
      // Throwing sends the empty case into the catch block, which shows the toast and finishes.
      if(images.size()==0){
        throw new Exception();
      }
      // The iterator's remove is used so rows can be dropped while iterating. If every row lacks
      // an image, the list becomes empty, images.get(0) below throws, and the same catch block
      // runs.
      Iterator<AlbumImageModel> it= images.iterator();
      while(it.hasNext()){
        if(it.next().getImage()==null){
          it.remove();
        }
      }
      // The album title is taken from the album row of the first remaining image.
      setTitle(helper.getAlbumsDAO().queryForId(images.get(0).getAlbum().getId()).getTitle());
      gallery= (ViewPager) findViewById(R.id.gallery_pager);
      gallery.setAdapter(new GalleryPagerAdapter(this, images, options, imageLoader));
      gallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int timePosition) {
          galleryPreview.setSelection(timePosition);
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
          
        }
      });
      // One placeholder ImageView per remaining image, each tagged with its index (0 to size-1),
      // is handed to the preview strip.
      final ImageView[] tempImages= new ImageView[images.size()];

      for(int i=0;i<tempImages.length;i++) {
        ImageView v = new ImageView(this);
        v.setTag(i);
        tempImages[i] = v;
      }
      galleryPreview=(GalleryListView) findViewById(R.id.gallery_preview);
      galleryPreview.setData(images, tempImages);
      galleryPreview.setOnSelectionChangeListener(new GalleryListView.OnSelectionChangedListener() {
        
        @Override
        public void onSelectionChanged(int timePosition, String currentId) {
          // Preview and pager share indices because both received the same list.
          gallery.setCurrentItem(timePosition);
        }
      });

    }
    catch(Exception e){
      Toast.makeText(this, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
      finish();
    }
    finally{
      if(helper!=null){
        releaseHelperInternal();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.gallery, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_share:
        ObjectToShare message= new ObjectToShare(null, null, null, null,"");
        // Looks up the preview item at the pager's current index, which relies on both views
        // holding the same list order.
        message.setImageId(galleryPreview.getItem(gallery.getCurrentItem()).getImage().getId());
        startActivity(new Intent(this, ShareActivity.class).putExtra("message_object", message).putExtra("share_image", true));
        break;
      default:
        break;
    }
    // Still returns the superclass result after handling share, so default menu handling also
    // runs.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean isSomeDetailsActivity() {
    return false;
  }

  @Override
  public boolean isHidingActionBar() {
    return false;
  }

  @Override
  public int getTopImageHeightForAbAnimation() {
    return 0;
  }

  @Override
  public int getContentViewId() {
    return R.layout.gallery_activity;
  }

}
