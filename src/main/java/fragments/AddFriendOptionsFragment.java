/*
 * A fragment listing three ways to add a friend in a vertical RecyclerView and forwarding a tap to
 * the hosting context. onAttach casts the context to AddFriendOptionSelectedListener, onCreateView
 * inflates the layout and finds the RecyclerView, and onActivityCreated, which runs afterwards,
 * attaches a layout manager and an adapter. The adapter holds icon and label pairs in a fixed
 * order, and its click handler maps the tapped position back to a listener method, so both orders
 * must stay aligned.
 */
package fragments;

import androidx.core.util.Pair;
import app.db.ThemeUtils;
import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AddFriendOptionsFragment extends Fragment
{
  public static final String FRAGMENT_TAG = "AddFriendOptionsFragment";

  private RecyclerView recyclerView;
  private AddFriendOptionSelectedListener callback;

  public static AddFriendOptionsFragment newInstance()
  {
    return new AddFriendOptionsFragment();
  }

  /**
   * Abstract so each user supplies onItemClicked; binding and holder creation are shared here.
   */
  public static abstract class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder>
  {
    /**
     * Each pair holds an image resource id and a label; list order sets both the row order and the
     * position numbers onItemClicked receives.
     */
    private final List<Pair<Integer, CharSequence>> items = new ArrayList<>();

    public OptionsAdapter(Context context)
    {
      // The icon id is taken from a theme attribute, so it depends on the current theme.
      items.add(Pair.create(ThemeUtils.resolveAttrData(context, AttrIds.addFriendAddressBookButton, false), "By address book"));
      items.add(Pair.create(ThemeUtils.resolveAttrData(context, AttrIds.addFriendMobileNumberButton, false), "By mobile number"));
      items.add(Pair.create(ThemeUtils.resolveAttrData(context, AttrIds.addFriendUsernameButton, false), "By username"));
    }

    @Override
    public int getItemCount()
    {
      return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
      // Every row uses the same layout, so one view type is enough.
      return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
      ImageView imageView = holder.imageView;
      TextView textView = holder.textView;
      Pair<Integer, CharSequence> item = items.get(position);

      imageView.setImageResource(item.first);
      textView.setText(item.second);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.add_friend_option_item_view, parent, false);
      return new ViewHolder(view);
    }

    public abstract void onItemClicked(View v, int position);

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
      final ImageView imageView;
      final TextView textView;

      public ViewHolder(View itemView)
      {
        super(itemView);
        imageView = itemView.findViewById(ViewIds.image_view);
        textView = itemView.findViewById(ViewIds.text_view);
        itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v)
      {
        // NO_POSITION occurs when the holder is no longer bound, for example while a row is being
        // removed; such clicks are dropped.
        int position = getBindingAdapterPosition();
        if(position == RecyclerView.NO_POSITION)
          return;
        onItemClicked(v, position);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // recyclerView is set in onCreateView, which the fragment lifecycle runs before this method.
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    RecyclerView.Adapter<?> adapter = new OptionsAdapter(getContext())
    {
      @Override
      public void onItemClicked(View v, int position)
      {
        // Positions 0, 1 and 2 correspond to address book, mobile number and username as added in
        // the adapter constructor; any other position does nothing.
        if(position == 0)
        {
          getCallback(AddFriendOptionsFragment.this).onAddByAddressBookPressed();
        }
        else if(position == 1)
        {
          getCallback(AddFriendOptionsFragment.this).onAddByMobileNumberPressed();
        }
        else if(position == 2)
        {
          getCallback(AddFriendOptionsFragment.this).onAddByUsernamePressed();
        }
      }
    };
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    try
    {
      callback = (AddFriendOptionSelectedListener)context;
    }
    catch(ClassCastException e)
    {
      throw new ClassCastException(context + " must implement AddFriendOptionSelectedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Lets the base class run; its result is replaced by the inflated layout.
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(LayoutIds.fragment_add_friend_options, container, false);
    recyclerView = view.findViewById(ViewIds.recycler_view);
    return view;
  }

  /**
   * Static accessor the anonymous adapter uses to reach the callback stored at attach time.
   */
  public static AddFriendOptionSelectedListener getCallback(AddFriendOptionsFragment f)
  {
    return f.callback;
  }

  public interface AddFriendOptionSelectedListener
  {
    void onAddByAddressBookPressed();

    void onAddByMobileNumberPressed();

    void onAddByUsernamePressed();
  }
}
