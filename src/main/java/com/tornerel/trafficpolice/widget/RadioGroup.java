/*
 * Tracks one checked RadioButton by view id among the buttons in this LinearLayout, whether they
 * are added directly or inside child ViewGroups. addView records any button that arrives already
 * checked. The hierarchy listener gives each direct or one-level-nested button an id and the
 * shared CheckChangeListener, which unchecks the recorded button when another one fires. checkedId
 * is the shared state, with -1 meaning nothing is checked. protectFromCheckedChange is raised
 * around every programmatic setChecked so those calls do not re-enter the listener, and every
 * change of checkedId goes through setCheckedId, which reports it to the OnCheckedListener.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class RadioGroup extends LinearLayout {

    /**
     * Installed as the real hierarchy listener; a listener set from outside is kept as its
     * delegate and still receives every event.
     */
    private ChildHierarchyListener hierarchyListener;

    private int checkedId = -1;

    private OnCheckedListener checkedChangeCallback;

    private CompoundButton.OnCheckedChangeListener internalCheckedListener;

    /**
     * True while this group itself calls setChecked, so CheckChangeListener returns at once
     * instead of treating the unchecking of the old button as a new choice that would overwrite
     * checkedId.
     */
    private boolean protectFromCheckedChange = false;

    public RadioGroup(Context context) {
        super(context);
        // Only this constructor forces vertical orientation; the XML constructor keeps whatever
        // LinearLayout reads from the attributes.
        setOrientation(LinearLayout.VERTICAL);
        initListeners();
    }

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        internalCheckedListener = new CheckChangeListener();
        hierarchyListener = new ChildHierarchyListener();
        // Registers through super because the override below only stores a delegate, and the
        // internal listener must stay installed to wire up buttons.
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        hierarchyListener.delegate = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // checks the appropriate radio button as requested in the XML file
        if (checkedId != -1) {
            // checkedId can already be set here by addView when an inflated button was checked; it
            // is re-applied without triggering the listener and then reported through
            // setCheckedId.
            protectFromCheckedChange = true;
            setButtonChecked(checkedId, true);
            protectFromCheckedChange = false;
            setCheckedId(checkedId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Runs before super.addView, so a pre-checked button is recorded before the hierarchy
        // listener attaches the internal listener. With checked buttons A then B, adding B
        // unchecks A and leaves B's id in checkedId.
        if (child instanceof RadioButton) {
            setRadioButton(((RadioButton) child));
        } else if (child instanceof ViewGroup) {
            setupRadioButtons((ViewGroup) child);
        }

        super.addView(child, index, params);
    }

    /**
     * Walks the whole subtree recursively, while the hierarchy listener looks only one level
     * inside a direct child group.
     */
    private void setupRadioButtons(ViewGroup group) {
        final int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                setRadioButton(((RadioButton) child));
            } else if (child instanceof ViewGroup) {
                setupRadioButtons((ViewGroup) child);
            }
        }
    }

    private void setRadioButton(RadioButton button) {
        if (button.isChecked()) {
            protectFromCheckedChange = true;
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }
            protectFromCheckedChange = false;
            setCheckedId(button.getId());
        }
    }

    public void check(int id) {

        // don't even bother
        if (id != -1 && (id == checkedId)) {
            return;
        }

        protectFromCheckedChange = true;
        if (checkedId != -1) {
            setButtonChecked(checkedId, false);
        }

        if (id != -1) {
            setButtonChecked(id, true);
        }
        protectFromCheckedChange = false;

        setCheckedId(id);
    }

    /**
     * The callback fires on every call, even when the id is unchanged, as in onFinishInflate.
     */
    private void setCheckedId(int id) {
        checkedId = id;
        if (checkedChangeCallback != null) {
            checkedChangeCallback.onCheckedChanged2(this, checkedId);
        }
    }

    private void setButtonChecked(int viewId, boolean checked) {
        // Searches this group and all its descendants; an unknown id or a view that is not a
        // RadioButton is ignored.
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof RadioButton) {
            ((RadioButton) checkedView).setChecked(checked);
        }
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void clearCheck() {
        check(-1);
    }

    public void setOnCheckedChangeListener(OnCheckedListener listener) {
        checkedChangeCallback = listener;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get RadioGroup.LayoutParams, whose setBaseAttributes lets
        // layout_width and layout_height be omitted.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without params wrap their content in both directions.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Ignores isChecked: any change a button reports unchecks the recorded button and makes the
     * sender's id the checked one.
     */
    private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (protectFromCheckedChange) {
                return;
            }

            protectFromCheckedChange = true;
            if (checkedId != -1) {
                setButtonChecked(checkedId, false);
            }
            protectFromCheckedChange = false;

            int id = buttonView.getId();
            setCheckedId(id);
        }
    }

    /**
     * Receives -1 as checkedId when the selection is cleared.
     */
    public interface OnCheckedListener {
        void onCheckedChanged2(RadioGroup group, int checkedId);
    }

    /**
     * Reacts only to children whose parent is this group and looks one level into a direct
     * ViewGroup child; every event is then forwarded to the delegate.
     */
    private class ChildHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        private OnHierarchyChangeListener delegate;

        @Override
        public void onChildViewAdded(View parent, View child) {
            if (parent == RadioGroup.this && child instanceof RadioButton) {
                prepareButton(((RadioButton) child));
            } else if (parent == RadioGroup.this && child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                for (int i = 0; i < childGroup.getChildCount(); i++) {
                    final View nextChild = childGroup.getChildAt(i);
                    if (nextChild instanceof RadioButton) {
                        prepareButton(((RadioButton) nextChild));
                    }
                }
            }

            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        private void prepareButton(RadioButton button) {
            // A button without an id gets its hashCode as its id, so checkedId and findViewById
            // can refer to it.
            if (button.getId() == View.NO_ID) {
                button.setId(button.hashCode());
            }
            button.setOnCheckedChangeListener(internalCheckedListener);
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            // Removed buttons lose the internal listener, so their later toggles no longer change
            // this group's state.
            if (parent == RadioGroup.this && child instanceof RadioButton) {
                ((RadioButton) child).setOnCheckedChangeListener(null);
            } else if (parent == RadioGroup.this && child instanceof ViewGroup) {
                final ViewGroup childGroup = (ViewGroup) child;
                for (int i = 0; i < childGroup.getChildCount(); i++) {
                    final View nextChild = childGroup.getChildAt(i);
                    if (nextChild instanceof RadioButton) {
                        ((RadioButton) nextChild).setOnCheckedChangeListener(null);
                    }
                }
            }

            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, float initWeight) {
            super(w, h, initWeight);
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {

            // A missing layout_width or layout_height falls back to WRAP_CONTENT instead of being
            // required.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }
}
