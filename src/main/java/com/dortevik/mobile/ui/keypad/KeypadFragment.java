/*
 * Implements a phone keypad screen. Dialpad keys become key events on the digits field. Its text
 * watcher strips non-dialable characters and asks the contacts manager for an async filtered
 * search. Results return through the notification observer and fill the list adapter. The dialpad
 * slides down when the list scrolls and back up when the field is touched or emptied. The host
 * activity's floating button acts as the call button: with digits present it places the call and
 * logs an analytics event, otherwise it fills in the last called number from memory or the
 * outgoing call log cache.
 */
package com.dortevik.mobile.ui.keypad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dortevik.android.asl.analytics.Event;
import com.dortevik.android.asl.managers.ServiceManager;
import com.dortevik.android.asl.managers.interfaces.ICallLogsManager;
import com.dortevik.android.asl.managers.interfaces.IContactsManager;
import com.dortevik.android.asl.managers.interfaces.ILoggerManager;
import com.dortevik.android.asl.managers.interfaces.INotificationManager;
import com.dortevik.android.asl.managers.interfaces.IPreferenceManager;
import com.dortevik.android.asl.models.CallLogItemModel;
import com.dortevik.android.asl.models.ContactModel;
import com.dortevik.android.asl.utils.ContactUtils;
import com.dortevik.mobile.R;
import com.dortevik.mobile.ui.BaseFragment;
import com.dortevik.mobile.ui.FloatingActionButtonHolder;
import com.dortevik.mobile.ui.contacts.BaseContactsAdapter;
import com.dortevik.mobile.ui.contacts.ContactsWithNumbersAdapter;
import com.dortevik.mobile.ui.dialpad.DialpadKeyButton;
import com.dortevik.mobile.ui.dialpad.DialpadView;
import com.dortevik.mobile.ui.dialpad.DigitsEditText;
import com.dortevik.mobile.utilities.CallHelper;
import com.dortevik.mobile.utilities.DialingFeedback;
import com.dortevik.mobile.utilities.PhoneNumberFormattingTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class KeypadFragment extends BaseFragment implements DialpadView.OnDialKeyListener, View.OnClickListener,
   View.OnLongClickListener, AbsListView.OnScrollListener, INotificationManager.NotificationObserver {
   /**
    * Bundle key for the last called number; written only when that number is non-empty, read back
    * in onCreateView.
    */
   private static final String EXTRA_LAST_CALLED_NUMBER = "last_called_number";
   private DigitsEditText mDialedDigits;
   private DialingFeedback mDialFeedback;
   private DialpadView mDialpad;
   private LinearLayout mLayoutToAnimate;
   /**
    * Set by makeCall and cleared in onSaveInstanceState, which also empties the digits, so a
    * number that was just called is dropped once the fragment saves its state.
    */
   private boolean mIsActiveCall;
   /**
    * Last filter sent to the contacts manager; null while the field is empty, and compared against
    * new text to skip repeated searches.
    */
   private String mCurrentNumber;
   private ArrayList<ContactModel> mContactsList;
   private BaseContactsAdapter mAdapter;
   private ListView mContactListView;
   private ImageButton mAddContactBtn;
   private String mLastCalledNumber;

   /**
    * Kept as a field so onDestroyView can detach this exact instance from the digits field.
    */
   private final PhoneNumberFormattingTextWatcher mOnTextChangeListener = new PhoneNumberFormattingTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
         super.afterTextChanged(s);
         // Keeps only digits, plus, hash and star, so "+1 (555) 12-3" becomes "+1555123" and
         // formatting characters never reach the search.
         String number = s.toString().replaceAll("[^+#*0-9]", "");

         if (number.length() > 0) {
            // Formatting inserted by the superclass can fire this callback again with the same
            // dialable digits; the equality check stops a duplicate search.
            if (!number.equals(mCurrentNumber)) {
               mCurrentNumber = number;
               searchContactsByFilter();
            }

            mContactListView.setVisibility(View.VISIBLE);
            mAddContactBtn.setVisibility(View.VISIBLE);
         } else {
            // Empty field: hides the cursor, the add button and the list, and slides the dialpad
            // back up; the adapter keeps its old rows, only hidden.
            mDialedDigits.setCursorVisible(false);
            mAddContactBtn.setVisibility(View.INVISIBLE);
            mCurrentNumber = null;
            mContactListView.setVisibility(View.INVISIBLE);
            animateDialpad(true);
         }

         mDialedDigits.invalidate();
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_keypad, container, false);

      mLayoutToAnimate = (LinearLayout) v.findViewById(R.id.layout_to_animate);

      mDialpad = (DialpadView) v.findViewById(R.id.dialpad);
      mDialpad.setOnDialKeyListener(this);
      mDialedDigits = (DigitsEditText) v.findViewById(R.id.number_txt);
      mDialedDigits.setOnClickListener(this);
      mDialedDigits.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the edit text still handle the touch itself, so cursor
            // placement and the click listener keep working.
            animateDialpad(true);
            return false;
         }
      });
      mDialedDigits.addTextChangedListener(mOnTextChangeListener);

      // mContactsList holds whatever the last filtered-result notification delivered;
      // onNotificationReceived reassigns it and passes it to the adapter.
      mAdapter = new ContactsWithNumbersAdapter(getActivity(), mContactsList);
      mContactListView = (ListView) v.findViewById(R.id.contacts_list_view);
      mContactListView.setAdapter(mAdapter);
      mContactListView.setOnScrollListener(this);
      mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactModel contact = mAdapter.getItem(position);
            // Dials the contact's first number, so each listed contact must carry at least one
            // number or get(0) throws.
            makeCall(contact.getNumbers().get(0).getNumber());
            trackCallFromKeypadEvent();
         }
      });

      Resources resources = getResources();
      int dialerTextHeight = resources.getDimensionPixelSize(R.dimen.dialer_text_height);
      int dialerDivider = resources.getDimensionPixelSize(R.dimen.details_contact_divider_height);
      int dialerPadding = resources.getDimensionPixelSize(R.dimen.dialer_dialpad_padding_top);
      // Bottom margin equals the digits field height plus dialpad top padding plus divider, e.g.
      // 60 + 16 + 1 = 77 px, keeping the list's bottom edge above those views.
      int margin = dialerTextHeight + dialerPadding + dialerDivider;

      // Move contacts list up
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mContactListView.getLayoutParams();
      // Runs before the first layout pass, so changing the existing params object in place is
      // enough.
      layoutParams.setMargins(0, 0, 0, margin);

      DialpadKeyButton zeroBtn = (DialpadKeyButton) mDialpad.findViewById(R.id.zero);
      // A long press on zero inserts a plus sign instead of a digit; see onLongClick.
      zeroBtn.setOnLongClickListener(this);

      ImageButton clearBtn = (ImageButton) v.findViewById(R.id.clear_btn);
      clearBtn.setOnClickListener(this);
      // A click deletes one character; a long click clears the whole field.
      clearBtn.setOnLongClickListener(this);

      mAddContactBtn = (ImageButton) v.findViewById(R.id.add_contact);
      mAddContactBtn.setOnClickListener(this);

      // Observers are registered after mAdapter exists because notifications write to it, and they
      // are removed in onDestroyView so their lifetime matches the view's.
      registerObservers();

      if (savedInstanceState != null) {
         // Only the last called number is restored; mIsActiveCall and the digits are not saved
         // here.
         mLastCalledNumber = savedInstanceState.getString(EXTRA_LAST_CALLED_NUMBER);
      }

      return v;
   }


   @Override
   public void onSaveInstanceState(Bundle outState) {
      if (mIsActiveCall) {
         mDialedDigits.setText("");
         mIsActiveCall = false;
      }

      if (!TextUtils.isEmpty(mLastCalledNumber)) {
         outState.putString(EXTRA_LAST_CALLED_NUMBER, mLastCalledNumber);
      }
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onStart() {
      super.onStart();
      setTitle(getString(R.string.keypad));
      ((ILoggerManager) ServiceManager.getInstance().getManager("logger"))
            .trackAnalyticsScreen("Call Dialpad");
   }

   @Override
   public void onResume() {
      super.onResume();
      // Runs before the field is read, so a number handed over through the dial action is also
      // searched below.
      processNumberFromDialAction();

      String currentNumber = mDialedDigits.getText().toString().replaceAll("[^+#*0-9]", "");

      // Unlike the text watcher, this re-issues the search on every resume with digits present,
      // even when the number has not changed.
      if (!TextUtils.isEmpty(currentNumber)) {
         mCurrentNumber = currentNumber;
         searchContactsByFilter();
      }
   }

   private void processNumberFromDialAction() {
      Activity activity = getActivity();
      IPreferenceManager preferenceManager = (IPreferenceManager) ServiceManager.getInstance()
            .getManager("preference");
      // One-shot hand-off: the key is removed only after it is applied, so if the activity is
      // finishing it stays for a later resume.
      String numberToCall = preferenceManager.getString("dial_action", "");

      if (!TextUtils.isEmpty(numberToCall) && activity != null && !activity.isFinishing()) {
         mDialedDigits.setText(numberToCall);
         Editable spannable = mDialedDigits.getText();
         // Places the caret at the end so the next key presses append to the inserted number.
         Selection.setSelection(spannable, spannable.length());
         preferenceManager.removeKey("dial_action");
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      unregisterObservers();
      mDialedDigits.removeTextChangedListener(mOnTextChangeListener);
   }

   private void registerObservers() {
      INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
            .getManager("notification");

      notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED, this);
      notificationManager.registerObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
   }

   private void unregisterObservers() {
      INotificationManager notificationManager = (INotificationManager) ServiceManager.getInstance()
            .getManager("notification");

      notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED, this);
      notificationManager.unregisterObserver(INotificationManager.NotificationType.CONTACT_UPDATED, this);
   }

   @Override
   public boolean onNotificationReceived(int notificationType, Bundle bundle) {
      if (notificationType == INotificationManager.NotificationType.CONTACT_GET_LIST_FILTERED) {
         // Replaces the list with the parcelables stored under "data" and pushes them into the
         // adapter.
         mContactsList = bundle.getParcelableArrayList("data");
         mAdapter.setData(mContactsList);
      } else if (notificationType == INotificationManager.NotificationType.CONTACT_UPDATED){
         // A contact change re-runs the search for the current filter so edited contacts show up
         // in the results.
         searchContactsByFilter();
      }

      return false;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Activity activity = getActivity();
      // Feedback is created once and kept across view recreation; it is resumed on every
      // onActivityCreated and paused in onDetach.
      if (mDialFeedback == null) {
         mDialFeedback = new DialingFeedback(activity, false);
      }
      mDialFeedback.resume();

      initCallButton(activity);
   }

   private void initCallButton(Context context) {
      // The host activity must implement FloatingActionButtonHolder, or this cast throws.
      FloatingActionButton callButton = ((FloatingActionButtonHolder)context).getFloatingActionButton();
      callButton.setImageResource(R.drawable.ic_call_white_24dp);
      callButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green)));
      callButton.setOnClickListener(mCallButtonClickListener);

      int bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialer_call_button_margin);
      CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) callButton.getLayoutParams();
      // Moves the activity's shared button to bottom centre, with the keypad-specific margin,
      // before showing it.
      params.gravity = Gravity.BOTTOM | Gravity.CENTER;
      params.setMargins(0, 0, 0, bottomMargin);
      callButton.setLayoutParams(params);
      callButton.show();
   }

   private void trackCallFromKeypadEvent() {
      ILoggerManager loggerManager = (ILoggerManager)ServiceManager.getInstance().getManager("logger");
      loggerManager.trackAnalyticsEvent(new Event.Builder()
            .withCategory("Outgoing Call Attempt")
            .withAction("Call from Keypad Attempt")
            .create());
   }

   @Override
   public void onDetach() {
      super.onDetach();

      if (mDialFeedback != null) {
         mDialFeedback.pause();
      }
   }

   @Override
   public void onTrigger(int keyCode, int dialTone) {

      // The digit is inserted first and then the tone passed by the dialpad is played.
      keyPressed(keyCode);
      mDialFeedback.giveFeedback(dialTone);
   }

   private void keyPressed(int keyCode) {
      // A synthetic ACTION_DOWN goes through the edit text's own key handling, so insertion at the
      // caret and the formatting watcher behave as for a hardware key.
      KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
      mDialedDigits.onKeyDown(keyCode, event);
   }

   @SuppressLint("NewApi")
   @Override
   public void onClick(View v) {
      final int id = v.getId();
      switch (id) {
         case R.id.number_txt:
            mDialedDigits.setCursorVisible(true);
            break;

         case R.id.clear_btn: {
            // isCursorVisible needs API 16. When the user has not tapped the field, the caret is
            // first moved to the last non-separator, so deletion works from the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !mDialedDigits.isCursorVisible()) {
               moveCursorToLastNonSeparator();
            }
            keyPressed(KeyEvent.KEYCODE_DEL);
            break;
         }

         case R.id.add_contact: {
            // Passes the displayed text, formatting included, and shows a toast when addToContacts
            // returns false.
            if (!ContactUtils.addToContacts(getActivity(), mDialedDigits.getText().toString())) {
               Toast.makeText(getActivity().getApplicationContext(), R.string.error_no_contacts_app,
                     Toast.LENGTH_SHORT).show();
            }
            break;
         }
      }
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Any change of scroll state, including a return to idle, slides the dialpad down.
      animateDialpad(false);
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

   }

   private void animateDialpad(boolean isNeedToShow) {
      if (isNeedToShow) {
         mLayoutToAnimate.animate().translationY(0);
         mDialpad.setVisibility(View.VISIBLE);
      } else {
         // Hides only when the layout sits at the top, so repeated scroll callbacks do not restart
         // the animation. Example: a 800 px dialpad with 20 px top and 30 px bottom padding slides
         // down by 750 px.
         if (mLayoutToAnimate.getY() == 0) {
            mLayoutToAnimate.animate()
                  .translationY(mDialpad.getHeight() - mDialpad.getPaddingTop() - mDialpad.getPaddingBottom());
            mDialpad.setVisibility(View.INVISIBLE);
         }
      }
   }

   private final View.OnClickListener mCallButtonClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // With an empty field the first press only fills in a number; a second press places the
         // call.
         if (TextUtils.isEmpty(mDialedDigits.getText().toString())) {
            // Uses the in-memory number from an earlier makeCall first, and reads the call log
            // cache only when that is null.
            if (mLastCalledNumber != null) {
               mDialedDigits.setText(mLastCalledNumber);
               moveCursorToLastNonSeparator();
            } else {
               getLastCalledNumber();
            }
         } else {
            String phoneNumber = mDialedDigits.getText().toString();
            makeCall(phoneNumber);
            trackCallFromKeypadEvent();
         }
      }
   };

   private void getLastCalledNumber() {
      ICallLogsManager iCallLogsManager = (ICallLogsManager) ServiceManager.getInstance()
            .getManager("calllogs");
      List<CallLogItemModel> items = iCallLogsManager
            .getCallLogsFromCache(ICallLogsManager.CallLogType.MOBILE, "outgoing");

      String number = null;

      if (items != null && !items.isEmpty()) {
         // Takes index 0 of the cached outgoing mobile log as the number to redial.
         number = items.get(0).getCalleeNumber();
      }

      if (number == null) {
         // No cached outgoing calls, or a null callee number, leaves the field empty and shows a
         // toast.
         Toast.makeText(getActivity(), R.string.call_log_empty, Toast.LENGTH_SHORT).show();
      } else {
         mDialedDigits.setText(number);
         moveCursorToLastNonSeparator();
      }
   }

   /**
    * Make the call to number
    * @param phoneNumber to dial
    */
   private void makeCall(String phoneNumber) {
      // Recorded before dialing so the call button can refill it later, and saved across state
      // restore.
      mLastCalledNumber = phoneNumber;
      CallHelper.makeCall((AppCompatActivity) getActivity(), phoneNumber);
      // Marks the call so onSaveInstanceState clears the digits afterwards.
      mIsActiveCall = true;
   }

   /**
    * Move phone number editor cursor to the last digit
    */
   private void moveCursorToLastNonSeparator() {

      String strNumber = mDialedDigits.getText().toString();

      if (!strNumber.isEmpty()) {
         int length = strNumber.length();
         int moveCursorTo = length;

         char lastChar = strNumber.charAt(length - 1);
         // Backs up over a single trailing space separator: "555 12 " has length 7, so the caret
         // goes to 6. Only one trailing space is skipped.
         if (lastChar == ' ') {
            moveCursorTo = length - 1;
         }

         // Skips setSelection when the text is a lone space, which would put the caret at 0.
         if (moveCursorTo > 0) {
            mDialedDigits.setSelection(moveCursorTo);
         }

      }
   }

   @Override
   public boolean onLongClick(View v) {
      final int id = v.getId();
      boolean result = false;

      switch (id) {

         case R.id.zero: {

            // Only one plus is allowed; when the text already has one, the long press is not
            // consumed and returns false.
            if (!mDialedDigits.getText().toString().contains("+")) {
               // Plays the zero tone, since the plus is entered from the zero key.
               mDialFeedback.giveFeedback(ToneGenerator.TONE_DTMF_0);
               keyPressed(KeyEvent.KEYCODE_PLUS);
               result = true;
            }
            break;
         }

         case R.id.clear_btn:
            // Clearing fires the text watcher's empty branch, which hides the list and shows the
            // dialpad.
            mDialedDigits.setText("");
            result = true;
            break;
      }

      return result;
   }

   /**
    * Request contacts filtered by current phone number
    */
   private void searchContactsByFilter() {
      IContactsManager contactsManager = (IContactsManager) ServiceManager.getInstance()
            .getManager("contacts");
      // The result arrives asynchronously as a CONTACT_GET_LIST_FILTERED notification handled in
      // onNotificationReceived.
      contactsManager.getContactsAsync(mCurrentNumber, true, false);
   }
}
