/*
 * Shows forum posts as swipeable category tabs and offers a button for writing a new post. The
 * first onCreateView inflates the layout, builds one ItemFragment per category with its id and
 * name as arguments, puts them in a ViewPager and ties the tab strip to it; later calls reuse the
 * cached view. The add button sends logged-in users to the post editor and everyone else to the
 * registration screen.
 */
package hh85.com.bee.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hh85.com.bee.R;
import hh85.com.bee.adapter.IndicatorAdapter;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.ui.RegActivity;
import hh85.com.bee.ui.forum.AddForumActivity;
import hh85.com.bee.view.IndicatorViewPager;

import java.util.ArrayList;

/**
 * 帖子
 */

public class ForumFragment extends Fragment{

    /**
     * Built on the first onCreateView only and returned on later calls, so initView runs once per
     * fragment instance.
     */
    private View rootView;  //缓存fragment布局

    private IndicatorViewPager indicatorViewPager;
    private ViewPager mViewPager;

    private ArrayList<Fragment> list;
    private IndicatorAdapter indicatorAdapter;

    private LinearLayout addForum;

    private AppTools mTools;

    /**
     * Tab labels and category ids are parallel arrays: index i of each describes the same tab,
     * e.g. index 1 pairs 供求信息 with "1". cateId must be at least as long as cateData, because the
     * loop indexes it by cateData's length.
     */
    private String[] cateData = {"最新帖子", "供求信息", "技术交流", "蜜源信息"};
    private String[] cateId = {"new", "1", "2", "3"};

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Recreated on every onCreateView, even when the cached view is reused; it is read when
        // the add button is tapped.
        mTools = new AppTools(getActivity());

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_forum, container, false);
            initView();
        }

        return rootView;
    }


    private void initView() {
        list = new ArrayList<>();
        for (int i = 0; i < cateData.length; i++) {
            ItemFragment fragment = new ItemFragment();
            Bundle bundle = new Bundle();
            bundle.putString("id", cateId[i]);
            bundle.putString("name", cateData[i]);
            fragment.setArguments(bundle);
            list.add(fragment);
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.id_viewpager);
        // The child fragment manager is used because the category pages live inside this fragment.
        indicatorAdapter = new IndicatorAdapter(getChildFragmentManager(), list);
        mViewPager.setAdapter(indicatorAdapter);

        indicatorViewPager = (IndicatorViewPager) rootView.findViewById(R.id.indicator);
        indicatorViewPager.setTabItems(cateData);

        // Binds the tab strip to the pager only after the pager has its adapter and the strip has
        // its labels.
        indicatorViewPager.setViewPager(mViewPager, 0);

        //添加
        addForum = (LinearLayout) rootView.findViewById(R.id.add_forum);
        addForum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login check runs at tap time, so signing in later changes where the button
                // leads without rebuilding the view.
                if (mTools.checkLogin()) {  //已经登入
                    Intent intent = new Intent(getActivity(), AddForumActivity.class);
                    startActivity(intent);
                } else {
                    //未登入则跳入登入页
                    Intent intent = new Intent(getActivity(), RegActivity.class);
                    startActivity(intent);
                }

            }
        });


    }

}
