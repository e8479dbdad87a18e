/*
 * Shows the three scenes as the radio buttons of group_scene, checks the stored scene, and writes
 * each new pick to SharedPrefsUtils. When the developer options' scene switch is off, every button
 * is disabled and text_scene_off is shown.
 */
package com.fenletro.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.util.MResource;

/**
 * The scene the app is in (SharedPrefsUtils.PARAM_KEY_SCENE: auto, in or out), offered once an
 * accessory is added; it can be changed while the developer options' scene switch is on.
 */
public class McldActivitySceneSet extends McldActivity {
	/**
	 * Index i names the scene of group_scene's child i, so the layout's first three children must
	 * follow this order.
	 */
	private static final String[] SCENES = { "auto", "in", "out" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MResource.getLayoutIdByName(this, "activity_scene_set"));
		setActivityTitle(MResource.getStringValueByName(this, "mcs_scene"));
		setActivityBackEvent();
		boolean enabled = DevelopOptionSingleton.getInstance().getmSceneSwitch(this);
		findViewById(MResource.getViewIdByName(this, "text_scene_off")).setVisibility(enabled ? View.GONE : View.VISIBLE);
		RadioGroup group = (RadioGroup) findViewById(MResource.getViewIdByName(this, "group_scene"));
		String scene = (String) SharedPrefsUtils.getParam(this, SharedPrefsUtils.PARAM_KEY_SCENE);
		for (int i = 0; i < SCENES.length; i++) {
			group.getChildAt(i).setEnabled(enabled);
			if (SCENES[i].equals(scene)) {
				// Checked before the listener exists, so nothing is written back.
				group.check(group.getChildAt(i).getId());
			}
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id is turned back into a child index to pick the scene string;
				// checking the third child, for example, stores "out".
				int i = group.indexOfChild(group.findViewById(checkedId));
				SharedPrefsUtils.setParam(McldActivitySceneSet.this, SharedPrefsUtils.PARAM_KEY_SCENE, SCENES[i]);
			}
		});
	}
}
