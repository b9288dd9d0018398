/*
 * Shows a waiting queue screen in one of two modes: single mode shows one patient and room, and
 * list mode shows up to six patient and room rows. create packs the data into the fragment
 * arguments and turns a map input into single mode. onCreate unpacks the data, and onCreateView
 * inflates the matching layout, binds the views, tints them from the kiosk color and fills them.
 * In list mode the fragment listens on the event bus, drops the row whose room is reported and
 * redraws the rows. While the fragment is started it keeps the show paused, by posting a pause
 * event in onStart and a resume event in onStop.
 */
package de.belvirel.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.MediaCacheContent;
import de.belvirel.database.model.QueueDB;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.helper.AutosizeText;
import de.belvirel.helper.Preferences;
import de.belvirel.queue.QueueFragment;
import de.lorletec.common.utils.Empty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

public class QueueFragmentImpl extends QueueFragment {

    private static final String TAG = "DBG.QueueFragmentImpl";
    private static final boolean DEBUG = false;
    /**
     * Bundle key for the wrapped payload: a single QueueDB in single mode, or a QueueDB list in
     * list mode.
     */
    private static final String EXTRA_ITEMS = "EXTRA_ITEM";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * 0 selects single mode and 1 list mode; it is read from the arguments in onCreate and stays 0
     * when none are set.
     */
    private int type;
    private QueueDB queueItem;
    private List<QueueDB> list;
    @BindView(R.id.subtitle)
    @Nullable
    TextView subtitle;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.number_title)
    TextView number_title;
    @BindView(R.id.room_title)
    TextView room_title;
    @BindView(R.id.number)
    TextView number;
    @BindView(R.id.room)
    TextView room;
    @BindView(R.id.logo)
    ImageView logo;

    @BindView(R.id.number1)
    @Nullable
    TextView number1;
    @BindView(R.id.room1)
    @Nullable
    TextView room1;
    @BindView(R.id.number2)
    @Nullable
    TextView number2;
    @BindView(R.id.room2)
    @Nullable
    TextView room2;
    @BindView(R.id.number3)
    @Nullable
    TextView number3;
    @BindView(R.id.room3)
    @Nullable
    TextView room3;
    @BindView(R.id.number4)
    @Nullable
    TextView number4;
    @BindView(R.id.room4)
    @Nullable
    TextView room4;
    @BindView(R.id.number5)
    @Nullable
    TextView number5;
    @BindView(R.id.room5)
    @Nullable
    TextView room5;
    @BindView(R.id.number_room_bg)
    @Nullable
    View number_room_bg;
    @BindView(R.id.number_room_bg1)
    @Nullable
    View number_room_bg1;
    @BindView(R.id.number_room_bg2)
    @Nullable
    View number_room_bg2;
    @BindView(R.id.number_room_bg3)
    @Nullable
    View number_room_bg3;
    /**
     * Parallel arrays of six row slots, built only in list mode; index i of each shows entry i of
     * list.
     */
    private TextView[] numbers, rooms;
    private int primaryColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments or without a type key, type stays 0 and queueItem stays null.
        if (args != null && args.containsKey(EXTRA_TYPE)) {
            type = args.getInt(EXTRA_TYPE);
            switch (type) {
                case 0:
                    queueItem = Parcels.unwrap(args.getParcelable(EXTRA_ITEMS));
                    break;
                case 1:
                    list = Parcels.unwrap(args.getParcelable(EXTRA_ITEMS));
                    break;
            }

        }
        // Only list mode subscribes, because only a list shrinks when a room is reported;
        // onDestroy repeats this check before unregistering.
        if (type == 1) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRegistered check skips unregistering when registration never happened.
        if (type == 1) {
            EventBus bus = EventBus.getDefault();
            if (bus.isRegistered(this))
                bus.unregister(this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // Types 1 and 2 use the list layout with extra number and room slots; any other type uses
        // the single layout.
        if (type == 1 || type == 2)
            view = inflater.inflate(R.layout.qeue_layout_list, container, false);
        else
            view = inflater.inflate(R.layout.qeue_layout, container, false);

        // Binding must come before the slot arrays, which read the bound fields, and before the
        // tint and fill calls that use them.
        ButterKnife.bind(this, view);

        if (type == 1 || type == 2) {
            numbers = new TextView[]{number, number1, number2, number3, number4, number5};
            rooms = new TextView[]{room, room1, room2, room3, room4, room5};
        }


        tintInterface();
        showData();

        return view;

    }

    private void tintInterface() {

        primaryColor = Preferences.getInstance(getContext()).getKioskColor();
        // A stored value of -1 counts as no kiosk color set, so the app's primary color resource
        // is used instead.
        if (primaryColor==-1)
            primaryColor = ContextCompat.getColor(getContext(), R.color.primary);
        // The main row background keeps 67% of the primary color blended with 33% black, and the
        // lighter row background keeps 87% with 13% black; for example, a red channel of 200 ends
        // near 134 and near 174.
        int bg = ColorUtils.blendARGB(primaryColor, Color.BLACK, 0.33f);
        int bg2 = ColorUtils.blendARGB(primaryColor, Color.BLACK, 0.13f);
        // An alpha of 150 out of 255 leaves the main row background about 59% opaque, and the
        // other rows get 100, about 39%.
        bg = ColorUtils.setAlphaComponent(bg, 150);
        bg2 = ColorUtils.setAlphaComponent(bg2, 100);
        number_title.setTextColor(primaryColor);
        room_title.setTextColor(primaryColor);

        if (subtitle != null) subtitle.setTextColor(primaryColor);

        number_room_bg.setBackgroundColor(bg);

        // A layout that has number_room_bg1 is expected to have number_room_bg2 as well;
        // number_room_bg3 is optional.
        if (number_room_bg1 != null) {
            number_room_bg1.setBackgroundColor(bg2);
            number_room_bg2.setBackgroundColor(bg2);
            if (number_room_bg3 != null) {
                number_room_bg3.setBackgroundColor(bg2);
            }

        }

    }

    private void showData() {

        AutosizeText.setMaxFontSizes2(number_title, room_title);
        // Header texts taken from the layout are shown upper-cased.
        number_title.setText(number_title.getText().toString().toUpperCase());
        room_title.setText(room_title.getText().toString().toUpperCase());


        // The logo image comes from the path stored in the preferences and is loaded through the
        // media cache into the logo view.
        MediaCacheContent mediaCacheContent = new MediaCacheContent(this, Preferences.getInstance().getPoiImage(), logo);

        MediaCache.getInstance().displayImage(mediaCacheContent);

        if (type == 1 || type == 2) {
            //add spannable subtitle only if subtitle not in layout
            if (subtitle == null) {
                // With no subtitle view, the title shows the next_treatment string with everything
                // from its first space onward in the primary color; for example, in "Ab Cd" the
                // space is at index 2, so characters 2 to 5, " Cd", are tinted.
                String levelText = getString(R.string.next_treatment);
                int index = levelText.indexOf(" ");
                // A string with no space, or one starting with a space, leaves the layout's title
                // text unchanged.
                if (index > 0) {
                    SpannableString spanString = new SpannableString(levelText);
                    spanString.setSpan(new ForegroundColorSpan(primaryColor), index, levelText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    title.setText(spanString);

                }
            }


            // The first drawing skips the fixed 120 sp size that is used after a row is removed.
            showSummary(false);

        } else {

            AutosizeText.setMaxFontSizes2(number, room);

            // Single mode needs queueItem to be set, which means arguments of type 0 carrying an
            // item.
            number.setText(queueItem.getPatient().toUpperCase());
            room.setText(queueItem.getRoom().toUpperCase());

        }
    }

    private void showSummary(boolean animate) {

        // Rows are filled by list index, so the list may hold at most six entries, the number of
        // slots in numbers and rooms.
        if (!Empty.is(list)) {
            for (int i = 0; i < list.size(); i++) {
                AutosizeText.setMaxFontSizes2(numbers[i], rooms[i]);


            }

        }
        // Visibility is set for every slot, so slots past the list end are hidden, and all slots
        // are hidden when the list is empty.
        showTvList(numbers);
        showTvList(rooms);

        if (!Empty.is(list)) {
            for (int i = 0; i < list.size(); i++) {
                // When animate is true, the fixed 120 sp size is set after the autosize call above
                // for each shown row.
                if (animate) {
                    numbers[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
                    rooms[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
                }
                numbers[i].setText(list.get(i).getPatient().toUpperCase());
                rooms[i].setText(list.get(i).getRoom().toUpperCase());

            }
        }

    }

    /**
     * Reports the mode that onCreate read from the arguments.
     */
    @Override
    public int getType() {
        return type;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFragmentForegroundEvent(ShowFragmentForegroundEvent e) {
        // Reacts only to queue events of subtype 2, and only while rows remain.
        if (e.type == ShowFragmentForegroundEvent.TYPE_QUEUE &&
                e.subType == 2 && !Empty.is(list)) {

            // The data must be a map with at least one key; its first key is the room id to drop.
            Map<String, Object> map = (Map) e.data;
            String roomId = map.keySet().iterator().next();
            // Only the first row with that room id is removed, and the queue is then hidden after
            // a delay; for example, with rooms A, B and C and id B, C moves up to slot 1 and the
            // redraw hides slot 2.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getRoomId().equals(roomId)) {
                    list.remove(i);
                    showSummary(true);

                    BackgroundManager.getInstance().hideQueueWithDelay();
                    break;
                }
            }

        }
    }

    /**
     * The parameter shadows the field, so this.list is the data and list is the views; for
     * example, two entries leave slots 0 and 1 visible and slots 2 to 5 gone.
     */
    private void showTvList(TextView[] list) {
        if (!Empty.is(this.list)) {
            int counter = this.list.size();
            for (int i = 0; i < counter; i++) {
                list[i].setVisibility(View.VISIBLE);
            }
            if (counter < list.length) {
                for (int i = counter; i < list.length; i++) {
                    list[i].setVisibility(View.GONE);

                }
            }
        } else {
            for (TextView aList : list) {
                aList.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Pauses the show while this fragment is started; onStop posts the matching resume.
        EventBus.getDefault().post(new PauseShowEvent(true));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().post(new ResumeShowEvent());
    }

    /**
     * Puts the payload into the arguments: type 0 takes a QueueDB, type 1 takes a QueueDB list,
     * and type 2 takes a map whose first value becomes a single item.
     */
    public static QueueFragmentImpl create(Object obj, int type) {

        QueueFragmentImpl fragment = new QueueFragmentImpl();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);

        switch (type) {
            case 0:
                QueueDB queueItem = (QueueDB) obj;
                args.putParcelable(EXTRA_ITEMS, Parcels.wrap(queueItem));
                break;

            case 1:
                args.putParcelable(EXTRA_ITEMS, Parcels.wrap((List<QueueDB>) obj));
                break;
            case 2:

                // Map input is stored as single mode and overwrites the type written above, so
                // onCreate sees type 0.
                type = 0;
                args.putInt(EXTRA_TYPE, type);
                Map<String, Object> map = (Map) obj;
                Iterator iterator = map.values().iterator();
                // The map must hold at least one value; only the first value is kept.
                QueueDB item = (QueueDB) iterator.next();
                args.putParcelable(EXTRA_ITEMS, Parcels.wrap(item));

                break;
        }


        // For any other type the arguments hold only the type key and no payload.
        fragment.setArguments(args);
        return fragment;
    }


}
