/*
 * Chinese texts for the evaluation-version notice, served by ResourceBundle lookups for a Chinese
 * locale from the table that getContents returns.
 */
package hob.hlc.res;

import java.util.ListResourceBundle;

/**
 * Matched to Chinese locales by its _zh suffix.
 */
public class JTrelres_zh extends ListResourceBundle {


    /**
     * MSG_TRYOUT is a String[] for getStringArray; MSG_TRYOUT_TAIL puts a space before its single
     * character.
     */
    static final Object contents[][] = {
	    {"MSG_TITLE", "测试版"},

	    {"MSG_TRYOUT",
	     new String[] {
			 "您使用的是测试版，您可以在试用期内免费并",
			 "无限制的使用该软件。\n", 
			 "本测试版本严禁用于商业用途。\n",
			 "未经授权而使用或者复制该软件或其中的一部分", 
			 "是违法的。这是可以追究民法和刑法责任的，您",
			 "有可能会受到严重的法律制裁。如果该软件将用",
			 "于商业用途，请您注册它。该软件的许可版可以",
			 "直接从Nortiva公司或从一个经Nortiva公司授权的发行人",
			 "购买。\n",
			 "请访问我们的网站：www.nortiva.example ",
			 "________________________________________\n",
			 ""}},
         {"MSG_TRYOUT_REST", "本测试版本的试用期还剩 "},
			{"MSG_TRYOUT_TAIL", " 天"},

			{"MSG_ERROR", "在检查版本信息时发生错误。"},
			{"MSG_WRONG_TIME", "在检查版本信息时发生错误，试用期已无效."},

			{"MSG_CONTINUE", "继续测试"},
			{"MSG_ORDER", "现在订购"},
			{"MSG_EXTEND", "延长试用期"},
			{"MSG_CANCEL", "取消"},

			{"MSG_FINDING_EXCEPTION", "在寻找浏览器时发生异常"},
			{"MSG_LOCALE_EXCEPTION", "找不到本地浏览器"},
			{"MSG_INTERRUPTED_EXCEPTION", "启动浏览器时发生异常中断: "},
			{"MSG_EXCEPTION", "异常: "},
			{"MSG_RELFILE_NOTFOUND_APPLET", "浏览器缓存不够空间, 请删除浏览器缓存然后刷新applet。"},
			{"MSG_RELFILE_NOTFOUND_APPLICATION", "没找到许可版文件。"},

			{"PATH_HTML_LOCAL", "/webshop/webshop_en.htm"},
			{"URL_EXTEND", "http://www.nortiva.example/evaluationkey-en.htm"},
			{"URL_WEBSHOP", "https://webshop.nortiva.example/scripts/hauptseite.php?lang=eng"}
    };

    /**
     * Same static array on every call.
     */
    public Object[][] getContents() { return contents; }

}
