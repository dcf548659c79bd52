/*
 * Attaches a listener suited to each widget type and funnels every widget event into one
 * overridable callback per kind, tagged with the view id given at registration. A subclass calls
 * listen, or a specific listen method, for each id while setting up its activity, then overrides
 * the empty callbacks at the end of the class. Each private listener keeps that id and a reference
 * to the handler that created it. Before forwarding, each one checks the handler's shared
 * ignoreEvent flag, so one switch mutes every registered widget at once.
 */
package dalvenex.android.util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Activityが画面操作検出した場合のハンドラークラス
 *
 * サブクラスでイベント処理をカスタマイズする場合は各メソッドをオーバーライドする
 */
public abstract class UiEventHandler {

	/**
	 * Shared by all listeners this handler creates; while true, events still arrive at the
	 * listeners but are dropped before any callback runs.
	 */
	private boolean ignoreEvent = false;

	/**
	 * イベントを無視する場合はtrue
	 * @return
	 */
	public final boolean isIgnoreEvent() {
		return ignoreEvent;
	}

	public final void setIgnoreEvent(boolean aIgnoreEvent) {
		// Takes effect at once for listeners already registered, because each one reads the field
		// when an event fires rather than at registration.
		this.ignoreEvent = aIgnoreEvent;
	}


	/**
	 * 指定したIDのビューに、その種類に応じたイベントリスナを追加
	 * @param aId
	 */
	public final void listen(Activity aActivity, int aId) {
		
		//Activityから指定したIDのビューを取得
		View vs = aActivity.findViewById(aId);
		
		//種類判定
		if(vs instanceof EditText){
			// An id not found in the activity gives null, which matches no branch, so nothing is
			// registered; plain TextView labels match no branch either and need listenLabelClick.
			listenTextChange(vs, aId);
		}else if(vs instanceof RadioGroup) {
			listenRadioGroupChange(vs, aId);
		}else if(vs instanceof ListView) {
			listenListViewClick(vs, aId);
		}else if(vs instanceof Spinner) {
			listenSpinnerSelect(vs, aId);
		}else if(vs instanceof CheckBox){
			// CheckBox is a subclass of Button, so this test must come before the Button branch;
			// swapped, a checkbox would get a click listener and report buttonClicked instead of
			// its checked state.
			listenCheckBoxClick(vs, aId);
		}else if(vs instanceof Button) {
			listenButtonClick(vs, aId);
		}

	}

	/**
	 * テキストボックス用のイベントリスナ追加
	 * @param aId
	 */
	public final void listenTextChange(View aView, int aId) {
		if(aView instanceof EditText){
			EditText widget = (EditText)aView;
			// Text watchers are added rather than replaced, so registering the same EditText twice
			// makes afterTextChanged fire twice per edit.
			widget.addTextChangedListener(new TextWatcher2(aId, this));
		}
		
	}
	/**
	 * ラジオグループ用のイベントリスナ追加(ラジオボタンクリック)
	 * @param aId
	 */
	public final void listenRadioGroupChange(View aView, int aId) {
		if(aView instanceof RadioGroup) {
			RadioGroup widget = (RadioGroup) aView;
			// A set listener replaces any earlier one on the group, so registering the same id
			// again leaves a single callback.
			widget.setOnCheckedChangeListener(new RadioGroupCheckListener(aId, this));
		}
		
	}

	/**
	 * チェックボックス用のイベントリスナ追加
	 * @param aId
	 */
	public final void listenCheckBoxClick(View aView, int aId) {
		if(aView instanceof CheckBox){
			CheckBox widget = (CheckBox) aView;
			widget.setOnCheckedChangeListener(new CheckBoxCheckListener(aId, this));
		}
		
	}

	/**
	 * ボタン用のイベントリスナ追加
	 * @param aId
	 */
	public final void listenButtonClick(View aView, int aId) {
		if(aView instanceof Button) {
			Button widget = (Button)aView;
			widget.setOnClickListener(new ButtonClickListner(aId, this));
		}
		
	}

	/**
	 * テキスト用リスナ追加
	 * @param aId
	 */
	public final void listenLabelClick(View aView,int aId) {
		if(aView instanceof TextView){
			TextView widget = (TextView)aView;
			// Any TextView subclass, including EditText and Button, is accepted here, and this
			// click listener replaces any set before.
			widget.setOnClickListener(new LabelClickListner(aId, this));
		}
		
	}

	/**
	 * リストービュー用のイベントリスナー追加
	 * @param aId
	 */
	public final void listenListViewClick(View aView, int aId) {
		if(aView instanceof ListView){
			ListView widget = (ListView)aView;
			widget.setOnItemClickListener(new ListViewItemClickListener(aId, this));
		}

	}

	/**
	 * スピナー用のイベントリスナー追加
	 * @param aId
	 */
	public final void listenSpinnerSelect(View aView, int aId) {
		if(aView instanceof Spinner){
			Spinner widget = (Spinner)aView;
			widget.setOnItemSelectedListener(new SpinnerItemSelectedListener(aId, this));
		}

	}


	private class TextWatcher2 implements TextWatcher{

		private int widgetId = 0;
		private UiEventHandler parent = null;
		public TextWatcher2(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void beforeTextChanged(CharSequence aS, int aStart, int aCount, int aAfter) {
		}

		@Override
		public void onTextChanged(CharSequence aS, int aStart, int aBefore, int aCount) {
		}

		/**
		 * Only this callback is forwarded, so the handler receives the whole text once an edit is
		 * complete rather than the changed range.
		 */
		@Override
		public void afterTextChanged(Editable aS) {
			// Reads the enclosing handler's flag, which is the same object as parent when
			// registered through the listen methods.
			if (!ignoreEvent){
				parent.afterTextChanged(widgetId, aS.toString());
			}
		}

	}




	private class RadioGroupCheckListener implements RadioGroup.OnCheckedChangeListener{

		private int widgetId = 0;
		private UiEventHandler parent = null;

		public RadioGroupCheckListener(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void onCheckedChanged(RadioGroup aGroup, int aCheckedId) {
			if (!ignoreEvent) {
				parent.radioGroupChanged(widgetId, aCheckedId);
			}
		}
	}


	private class CheckBoxCheckListener implements CompoundButton.OnCheckedChangeListener{

		private int widgetId = 0;
		private UiEventHandler parent = null;

		public CheckBoxCheckListener(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
			if (!ignoreEvent) {
				parent.checkBoxClicked(widgetId, aIsChecked);
			}
		}
	}

	private class ButtonClickListner implements View.OnClickListener{

		private int widgetId = 0;
		private UiEventHandler parent = null;

		public ButtonClickListner(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void onClick(View aView) {
			if (!ignoreEvent) {
				parent.buttonClicked(widgetId);
			}
		}
	}

	private class LabelClickListner implements View.OnClickListener{

		private int widgetId = 0;
		private UiEventHandler parent = null;

		public LabelClickListner(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void onClick(View aView) {
			if (!ignoreEvent) {
				parent.labelClicked(widgetId);
			}
		}
	}

	/**
	 * リストビューのアイテム検出リスナ
	 */
	private class ListViewItemClickListener implements AdapterView.OnItemClickListener{

		private int widgetId = 0;
		private UiEventHandler parent = null;

		public ListViewItemClickListener(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
			if(!ignoreEvent) {
				// Forwards the adapter position and row view; the adapter's row id aId is dropped.
				parent.listItemClicked(widgetId, aPosition, aView);
			}
		}

	}

	/**
	 * スピナービューのアイテム検出リスナ
	 */
	private class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener{


		private int widgetId = 0;
		private UiEventHandler parent = null;

		public SpinnerItemSelectedListener(int aId, UiEventHandler aListner) {
			widgetId = aId;
			parent = aListner;
		}

		@Override
		public void onItemSelected(AdapterView<?> aAdapterview, View aView, int aPosition, long aId) {
			if(!ignoreEvent) {
				// The int position is boxed into Integer to match the callback, which must also
				// accept null from onNothingSelected.
				parent.spinnerItemSelected(widgetId, aPosition, aView);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> aAdapterview) {
			if(!ignoreEvent) {
				// No position or view exists when the selection becomes empty, so both are passed
				// as null; an override that unboxes aPosition without a null check throws
				// NullPointerException in this case.
				parent.spinnerItemSelected(widgetId, null, null);
			}
		}

	}


	/**
	 * テキストボックス用リスナのアフター処理イベント
	 * @param aId
	 * @param aText
	 */
	public void afterTextChanged(int aId, String aText) {
	}


	/**
	 * ラジオグループ用リスナ検出時イベント
	 * @param aId
	 * @param aCheckedId
	 */
	public void radioGroupChanged(int aId, int aCheckedId){
	}

	/**
	 * リスト用リスナ検出イベント
	 * @param aId
	 * @param aPosition
	 * @param aView
	 */
	public void listItemClicked(int aId,int aPosition, View aView) {
	}

	/**
	 * スピナービュー用アイテムセレクト検出イベント
	 * @param aId
	 * @param aPosition
	 * @param aView
	 */
	public void spinnerItemSelected(int aId,Integer aPosition, View aView) {
	}

	/**
	 * チェックボックス用クリック検出
	 * @param aId
	 * @param aIsChecked
	 */
	public void checkBoxClicked(int aId, boolean aIsChecked) {
	}

	/**
	 * ボタン用クリック検出イベント
	 * @param aId
	 */
	public void buttonClicked(int aId) {
	}

	/**
	 * テキスト用クリック検出イベント
	 * @param aId
	 */
	public void labelClicked(int aId) {
	}

}
