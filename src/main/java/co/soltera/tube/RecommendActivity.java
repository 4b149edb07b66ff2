/*
 * WebViewActivity with its own layout and the recommend page, so it loads app_android4/recommend/
 * followed by app_seq.
 */
package co.soltera.tube;

/*
* おすすめ画面
* */
public class RecommendActivity extends WebViewActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommend;
    }

    @Override
    protected String getPage() {
        return "recommend";
    }
}
