/*
 * Shows the stored counters as a list with one row per key of the JSON object from
 * UserPersistentStorage, and lets a row reset, increase or mark its counter processed through
 * CounterMgr. The adapter reads that JSON when it is built and again after every action, then
 * redraws every row with notifyDataSetChanged. A click goes from CounterViewHolder to the
 * adapter's listener, which turns the adapter position back into a CounterMgr.CounterType by
 * comparing names. A row whose name matches no type ignores its buttons. The subscription is
 * empty, so nothing but these clicks refreshes the list.
 */
package app.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import text.CoreUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import shared.app.CounterMgr;
import app.shared.persistent.UserPersistentStorage;

public class CountersTestFragment extends BaseFragment {

  @Override
  public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extraData) {
    return BaseSubscription.EMPTY;

  }

  public int layout() {
    return R.layout.counters_test;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {

  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    var v = inflater.inflate(layout(), container, false);
    final RecyclerView recyclerView = v.findViewById(R.id.counters);

    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


    recyclerView.setAdapter(new CounterAdapter());
    return v;
  }

  @Override
  public String toString() {
    // This text becomes the tab title, because DebugActivity's pager names each page with its
    // fragment's toString.
    return "App Counters";
  }

  public static class CounterAdapter extends RecyclerView.Adapter {
    /**
     * Holds CounterEntry objects. After each action the whole list is replaced rather than edited,
     * and click positions index straight into it.
     */
    public List items;
    /**
     * Kept as a strong field because each view holder holds the listener only through a
     * WeakReference. Without this field the listener could be collected, and every click would
     * then be dropped.
     */
    public final CounterActionListener listener = new CounterActionListener() {
      @Override
      public void onReset(final int viewPos) {
        final var type = findCounterType(viewPos);
        if (type == null) {
          return;
        }

        // The list is reloaded from storage after the change instead of being patched, so the rows
        // show whatever getCounters returns next.
        CounterMgr.resetCounter(type);
        items = loadItems();

        notifyDataSetChanged();
      }

      @Override
      public void onIncrease(final int viewPos) {
        final var type = findCounterType(viewPos);
        if (type == null) {
          return;
        }

        CounterMgr.increaseCount(type);
        items = loadItems();
        notifyDataSetChanged();
      }

      @Override
      public void onProcessToggled(final int viewPos, final boolean isSelected) {
        final var type = findCounterType(viewPos);
        if (type == null) {
          return;
        }

        // isSelected is the row checkbox state at the moment the process button was clicked.
        CounterMgr.markProcessed(type, isSelected);
        items = loadItems();
        notifyDataSetChanged();
      }

      public CounterMgr.CounterType findCounterType(int viewPos) {
        // The lookup relies on the clicked position still being within the current list. A stale
        // position from a holder mid-rebind (NO_POSITION is -1) matches no counter.
        if (viewPos == RecyclerView.NO_POSITION) {
          return null;
        }
        final CounterEntry item = (CounterEntry) items.get(viewPos);

        // The first enum constant whose getCounterName equals the entry's stored key wins. For
        // example, a stored key equal to one type's counter name returns that type, and an unknown
        // key returns null, so the caller does nothing.
        for (final var type : CounterMgr.CounterType.values()) {
          if (CoreUtils.stringsEqual(type.getCounterName(), item.getName())) {
            return type;
          }
        }
        return null;
      }
    };
    public CounterAdapter() {
      items = loadItems();
    }

    public void bindItem(CounterViewHolder holder, int position) {
      final var item = (CounterEntry)items.get(position);
      holder.bind(item);
    }

    @NonNull
    @Override
    public CounterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      final var inflater = LayoutInflater.from(parent.getContext());
      final var view = inflater.inflate(R.layout.counters_test_row, parent, false);
      return new CounterViewHolder(view, listener);
    }
    /**
     * Parses the stored counters string as one JSON object and makes an entry from each top-level
     * key and its nested object. A parse error, or a value that is not an object, ends the loop.
     * Entries added before the failure are kept, so bad data gives an empty or partial list.
     */
    public final List loadItems() {
      final List res = new ArrayList<>();

      try {
        final var json = new JSONObject(UserPersistentStorage.getInstance().getCounters());
        final var keysIte = json.keys();

        while(keysIte.hasNext()) {
          final var key = keysIte.next();
          res.add(new CounterEntry(key, json.getJSONObject(key)));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return res;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      bindItem((CounterViewHolder)holder, position);
    }

    public class CounterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public TextView dataText;
      public Button resetButton;
      public Button increaseButton;
      public Button processButton;
      public CheckBox processCheck;
      /**
       * Weak so the holder does not keep the listener alive; the adapter's own field does that.
       */
      public WeakReference<CounterActionListener> listenerRef;

      public CounterViewHolder(View v, CounterActionListener aListener) {
        super(v);

        listenerRef = new WeakReference<>(aListener);

        dataText = v.findViewById(R.id.data);
        processCheck = v.findViewById(R.id.process_check);
        increaseButton = v.findViewById(R.id.increase);
        resetButton = v.findViewById(R.id.reset);
        processButton = v.findViewById(R.id.process);

        resetButton.setOnClickListener(this);
        increaseButton.setOnClickListener(this);
        processButton.setOnClickListener(this);
      }

      public void bind(CounterEntry item) {
        // Shows the whole nested JSON object as text; the counter name is not shown on its own.
        dataText.setText(item.getData().toString());
      }

      @Override
      public void onClick(View v) {
        // The click is ignored if the listener has already been collected.
        CounterActionListener listener = listenerRef.get();
        if (listener == null) {
          return;
        }

        if (v.getId() == increaseButton.getId()) {
          listener.onIncrease(getAdapterPosition());
        } else if (v.getId() == resetButton.getId()) {
          listener.onReset(getAdapterPosition());
        } else if (v.getId() == processButton.getId()) {
          // Only the three buttons have click listeners, so ticking the checkbox alone changes
          // nothing until the process button is pressed.
          listener.onProcessToggled(getAdapterPosition(), processCheck.isChecked());
        }
      }
    }
  }

  public interface CounterActionListener {
    void onReset(final int viewPos);
    void onIncrease(final int viewPos);
    void onProcessToggled(final int viewPos, final boolean isSelected);
  }
  /**
   * Pairs a counter's storage key with its JSON value. The name is what findCounterType compares
   * against the CounterType names.
   */
  public static class CounterEntry {
    public final String name;
    public final JSONObject data;

    public JSONObject getData() {
      return data;
    }

    public String getName() {
      return name;
    }

    public CounterEntry(String name, JSONObject data) {
      this.name = name;
      this.data = data;
    }
  }
}
