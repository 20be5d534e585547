package com.elvinex.waiws.subviews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvinex.waiws.R;

/**
 * Teacher tab of the live room: shows the "TeacherDes" HTML as LiveDetailAct does. It is null
 * when the live detail had not arrived yet, and "" from the live list; both show an empty page.
 */
public class TeacherFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_teacher, container, false);
		WebView teacherWebview = (WebView) rootView.findViewById(R.id.wv_teacher);
		// Arguments must be set before the view is created. The "" default covers only a missing
		// key, not a key stored with null.
		teacherWebview.loadDataWithBaseURL(null, getArguments().getString("TeacherDes", ""), "text/html", "UTF-8", null);
		return rootView;
	}
}
