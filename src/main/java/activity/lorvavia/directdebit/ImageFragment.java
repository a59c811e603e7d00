package activity.lorvavia.directdebit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

import androidx.fragment.app.Fragment;

/**
 * A fragment caching check images by item id. If {@link #m_capacity} is met, and attempt is made to add more, the
 * least recently accessed one is removed.
 */
public class ImageFragment extends Fragment
{
   /**
    * A simple class holding check image bytes.
    */
   public static class CheckImage implements Parcelable
   {
      /**
       * @see Parcelable.Creator
       */
      public static final Parcelable.Creator<CheckImage> CREATOR = new Parcelable.Creator<CheckImage>()
      {
         @Override
         public CheckImage createFromParcel(Parcel in)
         {
            return new CheckImage(in);
         }

         @Override
         public CheckImage[] newArray(int size)
         {
            return new CheckImage[size];
         }
      };

      public final byte[] imageBytes;

      public final byte[] extraBytes;

      /**
       * Access order number used by the cache.
       */
      public int number;

      public final Bitmap decodeBitmap(byte[] bytes)
      {
         // A null byte array yields a null bitmap instead of a decode call.
         return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
      }

      public CheckImage(byte[] front, byte[] back)
      {
         imageBytes = front;
         extraBytes = back;
      }

      public CheckImage(Parcel in)
      {
         // Read order must match writeToParcel: image bytes first, then extra bytes.
         imageBytes = in.createByteArray();
         extraBytes = in.createByteArray();
      }

      public static int getNumber(CheckImage ci)
      {
         return ci.number;
      }

      public static void setNumber(CheckImage ci, int number)
      {
         ci.number = number;
      }

      @Override
      public int describeContents()
      {
         return 0;
      }

      public Bitmap getBitmap()
      {
         return decodeBitmap(imageBytes);
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
         dest.writeByteArray(imageBytes);
         dest.writeByteArray(extraBytes);
      }
   }

   private final int m_capacity = 8;

   /**
    * Access counter starting at the minimum int so it increases across many accesses before
    * wrapping; each add or get takes the next value.
    */
   private int m_number = Integer.MIN_VALUE;

   LongSparseArray<CheckImage> m_idMap = new LongSparseArray<>(m_capacity);

   SparseLongArray m_numberMap = new SparseLongArray(m_capacity);

   /**
    * Add check images to the cache.
    * 
    * @param checkImage the value to cache
    * @param itemId the key to the check image
    */
   public void addCheckImages(CheckImage checkImage, long itemId)
   {
      CheckImage old = m_idMap.get(itemId);
      int oldNumber = old != null ? CheckImage.getNumber(old) : 0;
      // The new entry gets the newest access number before any eviction, so it is never the one
      // evicted.
      CheckImage.setNumber(checkImage, m_number++);
      if(old != null)
      {
         // Replacing an existing id removes its old number entry without eviction, since the count
         // stays the same.
         m_numberMap.delete(oldNumber);
      }
      else
      {
         // At 8 entries the lowest number, at index 0 of the sorted number map, is the least
         // recently accessed and is evicted.
         if(m_numberMap.size() >= m_capacity)
         {
            long earlyId = m_numberMap.valueAt(0);
            m_numberMap.removeAt(0);
            m_idMap.delete(earlyId);
         }
      }
      // append suits keys larger than all existing ones, which holds because numbers only increase
      // until the counter wraps.
      m_numberMap.append(CheckImage.getNumber(checkImage), itemId);
      m_idMap.put(itemId, checkImage);
   }

   /**
    * Retrieves check image. It also updates the cache to reflect a more recent access (keeping it around for a bit
    * longer).
    * 
    * @param itemId the key from cache
    * @return check image corresponding to the key, null if not found
    */
   public CheckImage getCheckImages(long itemId)
   {
      CheckImage pair = m_idMap.get(itemId);
      if(pair != null)
      {
         // remove the mapping: number -> itemId
         m_numberMap.delete(CheckImage.getNumber(pair));
         // Re-numbering on read moves the entry to the most recent end, so reads also delay
         // eviction.
         CheckImage.setNumber(pair, m_number++);
         // add mapping: number -> itemId
         m_numberMap.append(CheckImage.getNumber(pair), itemId);
      }
      return pair;
   }

   @Override
   public void onDestroy()
   {
      m_idMap.clear();
      m_numberMap.clear();
      super.onDestroy();
   }
}
