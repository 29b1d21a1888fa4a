/*
 * Lets the user pick a start and an end date on one DatePicker and inserts one formatted line per
 * calendar day of that range into the main editor G.exed at G.ecurs. Head and Tail copy the picker
 * into slot 0 or slot 1 of the year, month and day arrays and refresh the range label. OK needs
 * both ends set. It saves the checkbox and radio choices into G and opens a yes/no dialog showing
 * a sample line. Only when that dialog comes back with RESULT_OK and Num 0 does onActivityResult
 * walk the days, format each with dateSet, splice the text into the editor and close.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

public class Date extends Activity {
  /**
   * CB[0] drives the weekday suffix (G.dtwk), CB[1] kanji numerals (G.dtkn) and CB[2] the appended
   * half-width year (G.dthk).
   */
  private CheckBox CB[] = new CheckBox[3];
  /**
   * Index equals G.dtyf, the year style in dateSet: 0 no year, 1 two-digit year, 2 full year, 3
   * era name and era year.
   */
  private RadioButton RB[] = new RadioButton[4];
  /**
   * Index 0 holds the start date and index 1 the end date, with months 1 to 12; year[1] of 0 means
   * no end date has been chosen yet.
   */
  private int year[] = new int[2], month[] = new int[2],  day[] =new int[2];
  static Activity ac;
  private DatePicker datePicker;
  private TextView rg;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (!G.stbd)  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.date);
    ac = this;

    setTitle("日付入力");
    datePicker = (DatePicker) findViewById(R.id.datePicker);
    year[0] = datePicker.getYear();								// 初期値設定
    // DatePicker months are 0-based, hence the +1 here and in Head and Tail.
    month[0] = datePicker.getMonth() + 1;
    day[0] = datePicker.getDayOfMonth();
    rg = (TextView) findViewById(R.id.range);
    rg.setText(String.format("%d/%02d/%02d - 終了日?", year[0], month[0], day[0]));
    year[1] = 0;
    CB[0] = (CheckBox)findViewById(R.id.cb0);
    CB[1] = (CheckBox)findViewById(R.id.cb1);
    CB[2] = (CheckBox)findViewById(R.id.cb2);
    RB[0] = (RadioButton)findViewById(R.id.rb0);
    RB[1] = (RadioButton)findViewById(R.id.rb1);
    RB[2] = (RadioButton)findViewById(R.id.rb2);
    RB[3] = (RadioButton)findViewById(R.id.rb3);
    CB[0].setChecked(G.dtwk);
    CB[1].setChecked(G.dtkn);
    CB[2].setChecked(G.dthk);
    // Clamps a stored style outside 0 to 3 so it can index RB.
    if (G.dtyf > 3)  G.dtyf = 0;
    RB[G.dtyf].setChecked(true);
  }

  /**
   * Re-reads the picker as the start date; the label keeps showing 終了日? until Tail has set
   * year[1].
   */
  public void Head(View view) {										// 開始日指定
    year[0] = datePicker.getYear();								// 値設定
    month[0] = datePicker.getMonth() + 1;
    day[0] = datePicker.getDayOfMonth();
    if (0 == year[1])
      rg.setText(String.format("%d/%02d/%02d - 終了日?", year[0], month[0], day[0]));
    else
      rg.setText(String.format("%02d/%02d/%02d - %02d/%02d/%02d",
                               year[0], month[0], day[0], year[1], month[1], day[1]));
  }

  public void Tail(View view) {										// 終了日指定
    year[1] = datePicker.getYear();								// 値設定
    month[1] = datePicker.getMonth() + 1;
    day[1] = datePicker.getDayOfMonth();
    rg.setText(String.format("%d/%02d/%02d - %d/%02d/%02d",
                             year[0], month[0], day[0], year[1], month[1], day[1]));
  }

  public void OK(View view) {                   // 入力実行
    int i;
	  String str;

    // The cursor must lie in 0 to length-1, so an empty editor or a cursor after the last
    // character is refused too.
    if (G.ecurs >= G.exed.getText().toString().length()
	    || 0 > G.ecurs) {							// 入力カーソル無効判定
	    M.mesgDB(ac, "入力ヶ所を\n指定してください。");
      return;
    }
    // Compares dates as 372*y + 31*m + d, which orders them like (y, m, d) because d is at most 31
    // and 31*m at most 372; e.g. 2024/02/01 adds 63 against 62 for 2024/01/31. With no end date
    // year[1] is 0, so every start fails here.
    if (372 * year[0] + 31 * month[0] + day[0] >
                                372 * year[1] + 31 * month[1] + day[1]) {
	    M.mesgDB(ac, "終了日は開始日以降を\n指定してください。");
      return;
    }
    // Must come before dateSet below, which reads these G fields; onCreate also restores the
    // controls from them on the next visit.
    G.dtwk = CB[0].isChecked();           // コントロール現在値保持
    G.dtkn = CB[1].isChecked();
    G.dthk = CB[2].isChecked();
    for (i = 0; i < 4; i++) {                                   // 各種日時
      if (RB[i].isChecked()) {
        G.dtyf = i;
        break;
      }
    }
    // Only the start date is formatted, as a sample of the chosen style.
    str = dateSet(year[0], month[0], day[0]);
	  String mes =
      String.format("%d年%d月%d日から\n%d年%d月%d日まで、\n\n%s\n\nの書式で入力しますか？",
                    year[0], month[0], day[0], year[1], month[1], day[1], str);
    M.yesNoDB(ac, 0, mes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Acts only on an affirmative answer; a cancel leaves the editor untouched and this screen
	  // open.
	  if (requestCode == R.integer.YESNO_REQUEST && resultCode == RESULT_OK) {
	    int y, m, d;
	    StringBuffer str = new StringBuffer();
  	  switch (data.getIntExtra("Num", -1)) {
  	  case 0:
  	    y = year[0];
        m = month[0];
        d = day[0];
        // Visits every (month, day) pair with day 1 to 31 and lets IsGoodDate skip impossible ones
        // such as 02/30, so each real day yields one line.
        while (true) {
          if (IsGoodDate(y, m, d)) {
            str = str.append(dateSet(y, m, d) + "\n");
            // Days are visited in order and the start is not after the end, so the first valid
            // date with all three parts at least the end's is the end date itself.
            if (y >= year[1] && m >= month[1] && d >= day[1]) {      // 終了日到達
              String s = G.exed.getText().toString();                 // 入力文字列取得
	            // Inserts the collected lines at G.ecurs, which OK checked lies inside the text.
	            String t = s.substring(0, G.ecurs) +
                          str + s.substring(G.ecurs);        // 文字列編集
              G.exed.setText(t);                                      // 主画面入力
		          finish();
              return;
            }
          }
          if (31 < ++d) {
            d = 1;
            if (12 < ++m) {
              m = 1;
              ++y;
            }
          }
        }
	    }
    }
  }

  public void Help(View view) {
    Intent i = new Intent();            // ヘルプ画面起動
    i.setClassName(G.pack, G.pack+".Help");
    i.putExtra("ClassName", getClass().getName());
    startActivity(i);
  }

  public void Close(View view) {
    finish();
  }

  /**
   * Builds one date: the year part per G.dtyf, then an optional （year） in half-width digits, then
   * month and day, with the weekday only when G.dtwk is set and the year is after 1867. Without
   * G.dtkn, digits become full-width; with it, numbers are spelled in kanji by val_to_ks.
   */
  private String dateSet(int y, int m, int d) {                     // 当日設定
    int i;
    String dt, week[] = {"日", "月", "火", "水", "木", "金", "土"};
    i = GetDayOfWeek(y, m, d);                    // 曜日設定
    if (!G.dtkn) {
      switch (G.dtyf) {
        case 1:
          dt = String.format("%02d年", y % 100);
          break;
        case 2:
          dt = String.format("%d年", y);
          break;
        case 3:
          // Era year 1 is written as 元年 instead of a number.
          if (1 == gou_nen(y))
            dt = String.format("%s元年", gou_gou(y));
          else
            dt = String.format("%s%d年", gou_gou(y), gou_nen(y));
          break;
        default:
          dt = "";
          break;
      }
      // Converted before the half-width year is appended, so that year stays half-width.
      dt = str_hantozen(dt);                      // 半角→全角変換
      if (G.dthk)                         // 半角付加
        dt += String.format("（%d）", y);
      dt += str_hantozen(G.dtwk && 1867 < y ? // 全角曜日設定
                    String.format("%d月%d日（%s）", m, d, week[i]):
                                     String.format("%d月%d日", m, d));
    } else {
      switch (G.dtyf) {
        case 1:
          dt = String.format("%s年", val_to_ks(y % 100, null));
          break;
        case 2:
          dt = String.format("%s年", val_to_ks(y, null));
          break;
        case 3:
          if (1 == gou_nen(y))
            dt = String.format("%s元年", gou_gou(y));
          else
            dt = String.format("%s%s年", gou_gou(y), val_to_ks(gou_nen(y), null));
          break;
        default:
          dt = "";
          break;
      }
      if (G.dthk)                         // 半角付加
        dt += String.format("（%d）", y);
      dt += (G.dtwk && 1867 < y ?            // 全角曜日設定
            String.format("%s月%s日（%s）",
            val_to_ks(m, null), val_to_ks(d, null), week[i]) :
                  String.format("%s月%s日", val_to_ks(m, null), val_to_ks(d, null)));
    }
    return dt;
  }

  /**
   * Scans the era table to the last era starting at or before year, appends its name to gn when
   * given, and returns the year within that era; e.g. 2020 passes all five entries, steps back to
   * 令和 (2019) and returns 2. The era is chosen by year alone, so every date of 2019 gets 令和.
   */
  int _nengou(int year, StringBuffer gn) {
    int i = 0;
    String NenGou[] = {"1868明治","1912大正","1926昭和","1989平成","2019令和"};
    while (i < NenGou.length && year >= Integer.valueOf(NenGou[i].substring(0,4))) i++;
    --i;
    if (gn != null)
      gn.append(NenGou[i].substring(4));
    return year - Integer.valueOf(NenGou[i].substring(0,4)) + 1;
  }

  String gou_gou(int year) {
    StringBuffer gn= new StringBuffer("");
    _nengou(year, gn);
    return gn.toString();
  }

  int gou_nen(int year) {
    return _nengou(year, null);
  }

  /**
   * Spells 0 to 9999 in kanji place by place; a digit 1 is dropped before a unit and a zero place
   * adds nothing. E.g. 2024 gives 二千, nothing, 二十, 四 = 二千二十四; 10 gives 十 and 0 an empty string.
   * The str argument is overwritten.
   */
  static String val_to_ks(int y, String str) {
    final String ks[] = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    final String u[] = {"千", "百", "十", ""};
    int i, j, k;

    for (i = 0, k = y, str = ""; i < u.length; i++) {             // 単位ループ
      j = (int)Math.pow(10, 3 - i);                                        // 単位設定
      y = k / j;                                                           // 値保持
      k -= y * j;
      if (1 != y || 3 == i)  str += ks[y];                                 // 数値表記
      if (00 < y)  str += u[i];                                            // 単位表記
    }
    return str;                                                            // 漢字例
  }

  boolean IsGoodDate(int y, int m, int d) {              // 日付有効判定
    return 1 <= m && 12 >= m && 1 <= d && DaysInMonth(y, m) >= d;
  }

  int DaysInMonth(int y, int m) {                       // 月内の日数取得
    final int dyc[]= {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    if (1 > m || 12 < m)
      return 0;
    return 2 == m && IsLeapYear(y) ? 29 : dyc[m - 1];
  }

  boolean IsLeapYear(int y) {                           // 閏年か否か
    // Gregorian rule: every 400th year, or every 4th year that is not a century.
    return 0 == y % 400 || (0 != y % 100 && 0 == y % 4);
  }

  int GetDayOfWeek(int y, int m, int d) {               // 曜日取得
    // January and February count as months 13 and 14 of the previous year; 0 means Sunday,
    // matching week in dateSet. E.g. 2024/1/1: 1 + 177/5 (35) + 2023 + 505 - 20 + 5 = 2549, and
    // 2549 % 7 = 1, Monday.
    if (m <= 2) { y--;  m += 12; }                      // ツェラー公式
    return (d + (13 * m + 8) / 5 + y + y / 4 - y / 100 + y / 400 ) % 7;
  }

  static String str_hantozen(String hr) {                // 文字半角→全角変換
    int i;
    StringBuffer zn = new StringBuffer(hr);
    for (i = 0; i < zn.length(); i++) {                 // 文字列直接変換
      int cp = zn.charAt(i);                                      // 文字取得
      if (cp >= '0' && cp <= '9')
        zn.setCharAt(i, (char)(cp - '0' + 0xff10));    // 文字書換
    }
    return zn.toString();                                  // 戻り 全角数字
  }
};
