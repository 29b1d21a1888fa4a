/*
 * Builds a complete PDF document as text in the shared buffer G.pb, laying out the current
 * manuscript on a manuscript-paper grid. pdfOut drives the whole run: it derives page geometry
 * from the G.pr* settings, writes the fixed objects 1 to 17 (info, catalog, six Type0 fonts,
 * resources, the shared grid stream and the pages tree), then two objects per page, and finally
 * the xref table and trailer. Every writer helper appends to G.pb and advances ptr by the
 * characters it added, while pdf_datasv records object start offsets in obj[], so objects must be
 * appended in ascending number for the xref to line up. Text layout in pdf_scrsv reads M.tbf()
 * from trp, which carries over from one page to the next.
 */
package co.jp.dorrolix.ved;

import android.os.Build;
import android.text.format.Time;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

// PDF出力クラス
public class Pdf {
    /**
     * ptr is the running character offset into G.pb, used for xref entries and stream lengths; obp
     * counts objects recorded so far, so obj[obp] is the next free slot and belongs to object
     * number obp+1.
     */
    int obp,ptr;        // obj番号, append位置
    final String OBJRES= "14"; // リソース
    final String OBJCOM= "15"; // 全ページ共通のstream (原稿用紙枠)
    final String OBJXObj= "16"; // (Dummy)
    final String OBJPGS= "17"; // PagesObject
    final int OBJPGTOP= 18; // Pageオブジェクトの最初の番号
    final int OBJMAX= 10000; // 最大オブジェクト数
    /**
     * obj[n] holds the offset of object n+1 in the order pdfOut appends them; the xref writes
     * entries 0 to obp-1.
     */
    int []obj=new int[OBJMAX]; // オブジェクト格納アドレス
    int fontno=0; // フォント選択 (ゴシック指定時 1)
    int cli_width, cli_height; // クライアント領域幅、高さ (qp)
    int clm_pitch, line_pitch; // 原稿用紙の行ピッチ (qp)
    int txfsz; // 文字サイズ (qp)
    int char_width; // 文字幅 (qp)
    int ev_x_top, ev_y_top; // 原稿上始点座標 (qp)
    /**
     * Extra character spacing in points for the Tc operator, derived in pdfOut from the gap
     * between cell pitch and glyph size.
     */
    float txspc; // 文字スペース (qp)
    boolean col_f; // カラーフラグ
    /**
     * Index into M.tbf() of the next character to lay out; pdf_scrsv advances it and the value
     * persists from page to page.
     */
    int trp; // テキスト取り出し開始位置
    /**
     * Content coordinates are kept pdf_mag times finer than PDF points and are divided by pdf_mag
     * when written (pdf_strsv, MediaBox) or scaled by the cm in the grid stream; 8 by default, 12
     * in two-tier mode.
     */
    int pdf_mag=8; // 座標値拡大率(prm)、PDF座標精度規定値(qp)
    int fukval=0,fukadj=0;

    /**
     * startpg to endpg is the inclusive page range and trpin the text index to start from; in
     * two-tier mode (G.prDan) two logical pages share one PDF page.
     */
    void pdfOut(int trpin, int startpg, int endpg) {
        //
        // PDF出力
        //
        int j; // m0de
        final String[] p1 = {"V","H"}; // 縦書き:V 横書き:H
        final String[][] fnam0={
                {"明朝","ゴシック"},{"KozMinPr6N-Regular","KozMinPr6N-Medium"}
        }; // フォント名
        // pdf_fixsv writes each fixed block line by line up to its "EOD" marker; lines containing
        // " obj" register an object offset, so these blocks and the pdf_datasv2 lines between them
        // must stay in this order.
        final String[] objData0={ // obj 1
                "%PDF-1.3","1 0 obj","<<","EOD",
        };
        final String[] objData1={ // obj 2
                "2 0 obj","<<","/Type /Catalog",
                "/Pages "+OBJPGS+" 0 R",  // "/Pages 17 0 R"
                "EOD",
        };
        final String[] objData2={ // obj 3
                "3 0 obj","<<",
                "/Type /Font","/Name /F1",
                "/Subtype /Type0","EOD",
        };
        // The split blocks (3.1, 4.1 and so on) leave gaps where pdfOut inserts variable lines
        // such as /BaseFont and /Encoding.
        final String[] objData3={ // obj 3.1
                "/DescendantFonts [4 0 R]","EOD",
        };
        final String[] objData4={ // obj 4
                ">>","endobj",
                "4 0 obj","<<",
                "/Type /Font",
                "/Subtype /CIDFontType2","EOD"
        };
        final String[] objData5={ // obj 4.1
                "/WinCharSet 128",
                "/FontDescriptor 5 0 R",
                "/CIDSystemInfo","<<",
                "/Registry(Adobe) /Ordering(Japan1) /Supplement 2",
                ">>",
                "/DW 1000",
                "/W [",
                "231 389 500",
                "631 631 500",
                "]",
                ">>",
                "endobj",
                "5 0 obj","<<", // obj 5
                "/Type /FontDescriptor",
                "EOD"
        };
        final String[] objData6={ // obj 5.1
                "/Flags 5",
                "/FontBBox [ -100 -141 1100 1000 ]",
                "/MissingWidth 500",
                "/StemV 91",
                "/StemH 91",
                "/ItalicAngle 0",
                "/CapHeight 859",
                "/XHeight 430",
                "/Ascent 859",
                "/Descent -141",
                "/Leading 0",
                "/MaxWidth 1000",
                "/AvgWidth 500",
                "/Style << /Panose <000000000000000000000000> >>",
                ">>",
                "endobj",
                "6 0 obj",
                "<<",
                "/Type /Font","/Name /F2",
                "/Subtype /Type0",
                "/BaseFont /MS-Gothic",
                "/DescendantFonts [4 0 R]",
                "/Encoding /90ms-RKSJ-H",
                ">>",
                "endobj",
                "EOD"
        };
        final String[] objData7={ // obj 7
                "7 0 obj","<<",
                "/Type /Font","/Name /F3",
                "/Subtype /Type0","EOD",
        };
        final String[] objData8={ // obj 7.1
                "/DescendantFonts [8 0 R]","EOD",
        };
        final String[] objData9={ // obj 8
                ">>","endobj",
                "8 0 obj","<<","/Type /Font",
                "/Subtype /CIDFontType2","EOD"
        };
        final String[] objData10={ // obj 8.1
                "/WinCharSet 128",
                "/FontDescriptor 5 0 R",
                "/CIDSystemInfo","<<",
                "/Registry(Adobe) /Ordering(Japan1) /Supplement 2",
                ">>",
                "/DW 1000",
                "/W [",
                "231 389 500",
                "631 631 500",
                "]",
                ">>",
                "endobj",
                "9 0 obj",
                "<<",
                "/Type /Font","/Name /F4",
                "/Subtype /Type0",
                "/BaseFont /MS-Gothic",
                "/DescendantFonts [8 0 R]",
                "/Encoding /90ms-RKSJ-H",
                ">>",
                "endobj",
                "EOD"
        };
        final String[] objData11={ // obj 10
                "10 0 obj","<<",
                "/Type /Font","/Name /F5",
                "/Subtype /Type0","EOD",
        };
        final String[] objData12={ // obj 10.1
                "/DescendantFonts [11 0 R]","EOD",
        };
        final String[] objData13={ // obj 11
                ">>","endobj",
                "11 0 obj","<<","/Type /Font",
                "/Subtype /CIDFontType2","EOD"
        };
        final String[] objData14={ // obj 11.1
                "/WinCharSet 128",
                "/FontDescriptor 12 0 R",
                "/CIDSystemInfo","<<",
                "/Registry(Adobe) /Ordering(Japan1) /Supplement 2",
                ">>",
                "/DW 1000",
                "/W [",
                "231 389 500",
                "631 631 500",
                "]",
                ">>",
                "endobj",
                "12 0 obj","<<", // obj 12
                "/Type /FontDescriptor",
                "EOD"
        };
        final String[] objData15={ // obj 12.1
                "/Flags 5",
                "/FontBBox [ -100 -141 1100 1000 ]",
                "/MissingWidth 500",
                "/StemV 91",
                "/StemH 91",
                "/ItalicAngle 0",
                "/CapHeight 859",
                "/XHeight 430",
                "/Ascent 859",
                "/Descent -141",
                "/Leading 0",
                "/MaxWidth 1000",
                "/AvgWidth 500",
                "/Style << /Panose <000000000000000000000000> >>",
                ">>",
                "endobj",
                "13 0 obj",
                "<<",
                "/Type /Font","/Name /F6",
                "/Subtype /Type0",
                "/BaseFont /MS-Gothic",
                "/DescendantFonts [11 0 R]",
                "/Encoding /90ms-RKSJ-H",
                ">>",
                "endobj",
                "",
                "EOD"
        };
        // The resource dictionary maps names F1 to F6 onto objects 3, 6, 7, 9, 10 and 13; the text
        // code selects fonts by these names in Tf operators.
        final String[] objData16={ // obj 14
                OBJRES +" 0 obj % Resource", "<<",
                "/ProcSet [ /PDF /Text /ImageC ]",
                "/Font << /F1 3 0 R /F2 6 0 R /F3 7 0 R /F4 9 0 R /F5 10 0 R /F6 13 0 R >>",
                "EOD"
        };

        // PDFパラメータ調整
        cli_width=6735;
        // Example: 6735 * 0.707 = 4761.6, truncated to 4761; with pdf_mag 8 the MediaBox becomes
        // 841 x 595 points.
        cli_height=(int)( cli_width *0.707f); // (1:√2)
        // In two-tier mode the MediaBox height is doubled, and the larger divisor gives 6735/12 =
        // 561 by 4761*2/12 = 793 points.
        if( G.prDan ) pdf_mag=12; // 座標精度 短縮係数
        // 原点、ピッチ
        ev_x_top=(int)( (float)G.prHmg*cli_width/100f);
        ev_y_top=(int)( (float)G.prVmg*cli_height/100f);
        // clm_pitch runs along the height (prClval cells per line) and line_pitch along the width
        // (prLnval lines); both counts must be non-zero.
        clm_pitch=( cli_height-ev_y_top*2 )/G.prClval;
        line_pitch=( cli_width-ev_x_top*2 )/G.prLnval;
        // The offset settings move the origin after the pitches are computed, so they shift the
        // grid without changing its size.
        ev_x_top+=(int)( (float)G.prHps*cli_width/100f ); // 原点補正
        ev_y_top+=(int)( (float)G.prVps*cli_height/100f );
        // 文字幅、サイズ (qp)
        char_width=(int)( (float)clm_pitch-(float)clm_pitch *G.prCsp/100 );
        txfsz=(int)( (float)char_width/(float)pdf_mag );
        // 文字スペース
        float ff=(float)clm_pitch/(float)pdf_mag -txfsz;
        // In PDF vertical mode the glyph displacement runs negative, so the spacing is negated to
        // widen the gaps rather than narrow them.
        txspc= (G.prVed)? -ff: ff;

        // その他パラメータ
        ptr = obp = 0;  // append位置、obj番号
        // The buffer and ptr start fresh on every call, which the recorded offsets rely on.
        G.pb=new StringBuffer(""); // PDF出力バッファ

        pdf_fixsv(objData0); // 1 0 obj
        // OBJ 1
        final String ppr = "『PDFファイル出力』 https://software.example/sys/";
        // Info strings use cnvCode's UTF-16BE hex form so non-ASCII text survives; M.ti() picks
        // the current document's entries.
        pdf_datasv2(String.format("/Title <%s>",cnvCode( G.fn[M.ti()] ))); // ファイル名
        pdf_datasv2(String.format("/Subject <%s>",cnvCode( G.ttl[M.ti()] ))); // タイトル
        pdf_datasv2(String.format("/Author <%s>",cnvCode( Build.MODEL ))); // 機種
        pdf_datasv2(String.format("/Creator <%s>",cnvCode( "原稿作文 ver."+G.vern )));
        pdf_datasv2(String.format("/Producer <%s>",cnvCode( ppr )));
        Time tm = new Time();
        tm.setToNow();  // 時刻 now
        // Time.month is zero-based, hence the +1; the result follows the PDF (D:YYYYMMDDhhmmss)
        // date form.
        String dtStr = String.format("(D:%04d%02d%02d%02d%02d%02d)",
                tm.year,tm.month+1,tm.monthDay,tm.hour,tm.minute,tm.second);
        pdf_datasv2(String.format("/CreationDate %s",dtStr )); // 作成時刻
        pdf_datasv2(String.format("/ModDate %s",dtStr )); // 修正時刻
        pdf_datasv2(">>\r\nendobj");

        pdf_fixsv(objData1); // 2 0 obj
        pdf_datasv2(">>\r\nendobj");

        // fontno selects the Gothic base font for F1, F3 and F5 and for their font descriptors.
        if(G.prGoth) fontno=1; // Goth?
        pdf_fixsv(objData2); // 3 0 obj
        pdf_datasv2(String.format("/BaseFont /%s",fnam0[1][fontno])); // /Name /F1
        pdf_fixsv(objData3);
        // The CMap suffix V or H follows prVed, so the same Shift_JIS bytes render vertically or
        // horizontally.
        j=(G.prVed)? 0:1;
        pdf_datasv2(String.format("/Encoding /90ms-RKSJ-%s",p1[j]));
        pdf_fixsv(objData4); // 4 0 obj
        String fn0= String.format("/BaseFont /%s",fnam0[1][fontno]);
        if( G.prBold ){
            fn0+= ",Bold";
            pdf_datasv2(fn0);
        }
        else pdf_datasv2(fn0);
        pdf_fixsv(objData5); // 5 0 obj
        pdf_datasv2(String.format("/FontName /%s",fnam0[1][fontno]));
        pdf_fixsv(objData6); // 6 0 obj

        pdf_fixsv(objData7); // 7 0 obj
        pdf_datasv2(String.format("/BaseFont /%s",fnam0[1][fontno])); // /Name /F3
        pdf_fixsv(objData8);
        j=(G.prVed)? 0:1;
        pdf_datasv2(String.format("/Encoding /90ms-RKSJ-%s",p1[j]));
        pdf_fixsv( objData9 ); // 8 0 obj
        pdf_datasv2( String.format("/BaseFont /%s",fnam0[1][fontno])+",Bold" );
        pdf_fixsv( objData10 ); // 9 0 obj

        pdf_fixsv( objData11 ); // 10 0 obj
        pdf_datasv2( String.format("/BaseFont /%s",fnam0[1][fontno]) ); // /Name /F5
        pdf_fixsv( objData12 );
        j=(G.prVed)? 0:1;
        pdf_datasv2( String.format("/Encoding /90ms-RKSJ-%s",p1[j]) );
        pdf_fixsv( objData13 ); // 11 0 obj
        fn0= String.format("/BaseFont /%s",fnam0[1][fontno]);
        if( G.prBold ) fn0+= ",Bold";
        pdf_datasv2(fn0);
        pdf_fixsv( objData14 ); // 12 0 obj
        pdf_datasv2(String.format("/FontName /%s",fnam0[1][fontno]));
        pdf_fixsv( objData15 ); // 13 0 obj

        pdf_fixsv( objData16 ); // 14 0 obj リソース
        pdf_datasv2(">>\r\nendobj\r\n");

        //
        pdf_datasv( OBJCOM +" 0 obj\r\n<<" ); // 15 0 obj
        // iodp marks a fixed-width placeholder; after the stream is written, the five characters
        // at offset 8 are overwritten with the length, so the buffer size and every recorded
        // offset stay unchanged.
        int iodp= ptr; // "/Length      " Length位置
        pdf_datasv2("/Length      ");
        pdf_datasv2(">>\r\nstream"); // Dic close
        // The stream length is counted from just after the CRLF that ends the "stream" line.
        int strd=ptr; // 長さデータ開始位置
        // 原稿用紙枠
        if( G.prGrid>0){
            // The grid is stroked as one path inside q/Q, and the cm scales content units by
            // 1/pdf_mag only within this stream; page text streams divide their coordinates
            // themselves.
            pdf_datasv2("q\r\n"+ ".01 w"); // 線幅
            pdf_datasv2( String.format(Locale.US,"%.3f 0 0 %.3f 0 0 cm",(float)1/pdf_mag,(float)1/pdf_mag) ); // 座標縮小
            // 原稿用紙枠描画
            int ch=cli_height;
            // cli_height is doubled for the first pass so that tier lands in the upper half, then
            // restored so the second tier is drawn in the lower half; with one tier the factor is
            // 1.
            cli_height=ch*((G.prDan)? 2:1); // 2段時は長さ2倍
            for(int ii=0;ii<((G.prDan)? 2:1);++ii){
                C.l(ii+ " "+ cli_height);
                pdf_grid();
                cli_height=ch; // 戻す
            }
            pdf_datasv2( "S\r\nQ" );
        }
        // stream長をLength欄へ書き戻す
        int dd = ptr-strd;
        String pn=String.format("%5d",dd );
        // %5d pads to exactly the five replaced characters, so the placeholder has room for
        // lengths up to 99999.
        G.pb.replace( iodp+8,iodp+8+5, pn);
        pdf_datasv2( "endstream\r\nendobj\r\n" );

        //  ObjNo. 16 (Dummy)
        pdf_datasv( OBJXObj +" 0 obj % XObject-Dummy\r\nendobj\r\n" ); // append

        //  Page Object
        pdf_datasv( OBJPGS +" 0 obj\r\n<<\r\n/Type /Pages" ); // append, 17 0 obj
        // Page objects take even numbers from OBJPGTOP, each with its content stream at the next
        // odd number; for three pages the kids are 18, 20 and 22.
        String s= String.format("/Kids [ ");
        final int pgn= endpg-startpg+1; // ページ数
        for(int ii=0;ii<pgn;++ii) {
            s+= String.format("%d 0 R ",2*ii+OBJPGTOP); // Page.Object ref
        }
        pdf_datasv2(s+"]");
        pdf_datasv2( String.format("/Count %d",pgn ) ); // Page Count
        // The MediaBox is in points, so content units are divided by pdf_mag; two-tier pages are
        // twice as tall.
        pdf_datasv2( String.format("/MediaBox [ 0 0 %d %d ]",
                cli_width/pdf_mag,cli_height*((G.prDan)? 2:1)/pdf_mag) ); // 座標縮小、2段時は2倍長
        pdf_datasv( "/Resources "+ OBJRES +" 0 R\r\n>>\r\nendobj\r\n" ); // append

        // ページごとのオブジェクト群
        trp= trpin; // 格納テキスト位置(this)
        // pr walks object numbers: each iteration writes page object pr, then content object pr+1,
        // then moves past both.
        int pr=OBJPGTOP;
        do {
            pdf_datasv(String.format("%d 0 obj\r\n<<",pr)); // 18 0 obj 改ページ
            // Page Dic.
            pdf_datasv2( "/Type /Page\r\n/Parent "+ OBJPGS +" 0 R" );
            ++pr;
            // Every page draws the shared grid stream first and its own text on top.
            pdf_datasv2( String.format("/Contents [ "+ OBJCOM +" 0 R %d 0 R ]",pr) ); // 共通枠&ページ内容 obj
            pdf_datasv2(">>\r\nendobj");
            // ページコンテント
            pdf_datasv(String.format("%d 0 obj\r\n<<",pr)); // 19 0 obj
            // Same fixed-width Length placeholder as the grid stream, patched after "ET".
            iodp=ptr; // "/Length      " Length位置
            pdf_datasv2("/Length      ");
            pdf_datasv2(">>\r\nstream"); // Dic close
            int ilen=ptr;   // Streamサイズ検出準備

            pdf_datasv2( "BT" );
            // A cancel request returns at once, leaving the buffer without endstream, xref and
            // trailer.
            if( Prt.cancel)return; // 中断中
            // The progress dialog gets the PDF page number, which is halved in two-tier mode.
            Prt.pdfInf( (startpg-1)/((G.prDan)? 2:1) +1 ); // dlg進捗表示
            // Example: endpg 10 gives 200 ms on the first pages; once startpg passes 2 the wait is
            // 1000/(startpg-1), so page 5 waits 250 ms; the floor is 5 ms.
            int moji_time=2000/endpg; // sleep時間 msec
            if(startpg>2) moji_time=1000/(startpg-1); // sleep時間 msec
            if(moji_time<5) moji_time=5;
            sleep( moji_time ); // 変化が見えない時に
            // ページ処理描画
            int ch=cli_height;
            // As with the grid, the first logical page is drawn at doubled height into the upper
            // half and the next into the lower half, each continuing from the shared trp.
            cli_height=ch*((G.prDan)? 2:1); // 長さ2倍
            for(int ii2=0;ii2<((G.prDan)? 2:1);++ii2){
                pdf_scrsv( startpg ); // テキスト本体(1p)
                // 2段時は偶数ページと最終ページのみ印字
                if( !G.prDan || (startpg&1)==0 || startpg==endpg ){
                    pdf_page_id( (G.prDan)? (startpg-1)/2+1:startpg, endpg ); // ページID印字
                }
                cli_height=ch; // 戻す
                ++startpg;
            }
            pdf_datasv2( "ET" );
            // Length:長さ再調整
            ilen=ptr-ilen-2;
            s=String.format("%5d",ilen );
            G.pb.replace( iodp+8,iodp+8+5, s);
            pdf_datasv2( "endstream\r\nendobj" );
            ++pr;
        } while( startpg<=((G.prDan)? endpg*2: endpg) );
        // 連続印刷ここまで

        // PDF終了処理
        //  Cross-reference
        pdf_append( "\r\nxref" );
        // The count is obp+1 because the free entry for object 0 comes first; offsets are
        // zero-padded to ten digits as the xref format requires.
        pdf_append( String.format("0 %d",obp+1) );
        pdf_append( "0000000000 65535 f" );
        for( j=0; j<obp; ++j ){
            s= String.format( "%010d 00000 n",obj[j]  ); // オブジェクト格納アドレス
            pdf_append( s );
        }
        //  Trailer dictionary
        pdf_append( "trailer\r\n<<" );
        // Object 2 is the catalog and object 1 the info dictionary written at the start.
        pdf_append( "/Root 2 0 R\r\n/Info 1 0 R" ); // /Root 2 0 R=catalog dic
        pdf_append( String.format("/Size %d\r\n>>",obp+1) ); // Trailer
        // cross-reference位置
        pdf_append( String.format("startxref\r\n%d",ptr+2) );
        pdf_append( "%%EOF" );
        Prt.pdfInf(0); // 進捗表示終了
    }

    /**
     * Lays out one logical page of text from trp, writing one text-show operation per finished
     * line; in vertical mode lines advance right to left along X and columns down Y, and
     * horizontal mode swaps the two coordinates.
     */
    void pdf_scrsv(int page){
        //
        // テキスト本体 page: 単独物理ページ
        //
        StringBuffer sb=new StringBuffer( String.format(Locale.US,"/F1 %d Tf %.1f Tc",txfsz,txspc) ); // F1
        pdf_datasv2( new String(sb) );
        // 改ページ位置補正
        int[] rv;
        int ln, cl;
        // For later pages M.lineCount supplies the starting ln and cl; page 1 starts at zero. rv
        // is replaced by M.rowValSet before its first use, since lfd starts at 1.
        if( page>1 ){
            rv=M.lineCount(G.prClval, G.prLnval*(page-1));
            ln=rv[1];
            cl=rv[2];
        } else {
            rv=null;
            ln=0;
            cl=0;
        }

        // テキスト領域編集
        String columnString=""; // 一行バッファ
        String rubyStr=""; // ルビ文字列
        int i=0; // ページ内の行位置
        int lfd=1; // 行開始フラグ
        int col=0; // 行頭の桁位置
        int ic=0; // 行内の文字数
        int rubi=0; // ルビ文字列取り込み中
        int lb=0; // ルビ親文字列の行
        int fc0=0; // ルビ親文字列の桁
        int ps0=0; // ルビ親文字列開始位置
        int lb2=0; // ルビ親文字列の長さ
        int kanji=0; // 漢字等の連続中
        int bar=0; // ｜によるルビ親指定中
        // Stops after prLnval output lines or at the end of the current text, whichever comes
        // first.
        while( i<G.prLnval && trp<G.tsz[M.ti()] ){ // 行数越え終了
            if( lfd!=0 ){ // 行開始
                rv=M.rowValSet(true, ln, cl);
                col=rv[0];
                cl=rv[1];
                lfd=0;
            }
            final int nx=trp+1; // 次の取り出し位置
            final char c=M.tbf().charAt(trp); // 当該文字
            // A fullwidth vertical bar starts an explicit ruby base: the bar itself is skipped and
            // the base's line and column are recorded, overriding the automatic choice below.
            if( c=='\uFF5C' ){ // ｜ ルビ親文字列の開始指定
                C.l(nx+" "+cl+" "+col);
                fc0=ic+col;
                trp=nx;
                ps0=trp; // ルビ開始位置
                lb=i;
                bar=1;
                continue;
            }
            // Ordinary characters outside a ruby reading are collected into columnString; newline
            // and the two ruby delimiters in G.rb are handled further down.
            if( c!='\n' && c!=G.rb[0] && c!=G.rb[1] && rubi==0 ){
                // Control-Z ends the text, and any partial line is written out first.
                if( c=='\u001A' ){ // ^z
                    if( columnString.length()>0 ){
                        C.l("EOF行 "+(int)c+" "+columnString);
                        if( G.prVed ) pdf_strsv(lpos(i),cpos(col),columnString,false);
                        else pdf_strsv(cpos(col),lpos(i),columnString,false);
                    }
                    trp=nx;
                    break; // 脱出
                }
                // 漢字等の連続の先頭をルビ親とする
                if( ( '\u3400' <= c && c < '\uFF00' ) || c == '\u3005' || ( 'A' <= c && c <= 'z' ) ){
                    if( kanji==0 && bar==0 ){
                        C.l(nx+" "+cl+" "+col);
                        fc0=ic+col;
                        ps0=nx; // ルビ開始位置
                        lb=i;
                        kanji=1;
                    }
                } else {
                    kanji=0;
                }
                columnString+=c; // 出力バッファ
                ++ic;
            }

            int len=columnString.length();
            // The line is full once its length reaches the columns left after the start column col
            // and rv[2].
            if( len>=G.prClval-col-rv[2] ){ // 行末
                // 約物の処理 (gg:行頭禁則, gg2:行末禁則)
                final String gg="\u3001\u3002\uff0c\uff0e\uff1f\uff01\u309b\u309c\u30fd\u30fe\u309d\u309e\u3003\u3005\u2015\uff5e\u2026\u2025\u2019\u201d\uff09\u3015\uff3d\uff5d\u3009\u300b\u300d\u300f\u3011",
                        gg2="\u2018\u201c\uff08\u3014\uff3b\uff5b\u3008\u300a\u300c\u300e\u3010";
                String s;
                // gg lists characters that must not begin a line and gg2 those that must not end
                // one. If the next character is in gg, the last character moves down so the
                // punctuation follows it; if the current character is in gg2 it moves down
                // instead; otherwise the line breaks as is, and ic becomes the number of
                // characters carried over.
                if( gg.indexOf(M.tbf().charAt(nx))>-1 ){
                    // 次の文字が行頭に来ないよう、一文字次行へ送る
                    len--;
                    s=columnString.substring(len);
                    columnString=columnString.substring(0,len);
                    ic=1;
                } else if( gg2.indexOf(c)<=-1 ){
                    s="";
                    ic=0;
                } else {
                    len--;
                    s=columnString.substring(len);
                    columnString=columnString.substring(0,len);
                    ic=1;
                }
                if( G.prVed ) pdf_strsv(lpos(i),cpos(col),columnString,false);
                else pdf_strsv(cpos(col),lpos(i),columnString,false);
                i++;
                columnString=s; // 次行
                lfd=1; // 行初期化
            } else if( c=='\n' ){
                // A newline writes out any collected text, then moves to the next row with the
                // column count reset.
                final int dln= columnString.length(); // コラム幅
                if( dln>0 ){ // 一行出力
                    if( G.prVed ) pdf_strsv(lpos(i),cpos(col),columnString,false);
                    else pdf_strsv(cpos(col),lpos(i),columnString,false);
                    columnString="";
                }
                final int lc=dln+col; // 行内の桁位置
                // When M.lfTest reports that this newline should not start a new row, i is
                // decremented so the increment below leaves the row count unchanged, while ln
                // still advances.
                if( M.lfTest( c,lc,rv[0],cl) ){
                    --i; C.l("非改行:"+ln+" "+lc+"=="+rv[0]+" 行内列値:"+cl);
                }

                i++;
                ln++; // 行値更新
                cl=0;
                lfd=1; // 次行
                ic=0;
            } else if( c!=G.rb[0] && c!=G.rb[1] ){
                if( rubi!=0 ) rubyStr+=c;
            } else if( rubi==0 ){ // ルビ開始
                lb2=nx-ps0-1;
                rubyStr="";
                rubi=1;
            } else { // ルビ終わり
                // The ruby is drawn at the recorded base line and column once the closing
                // delimiter arrives.
                pdf_rubysv(rubyStr, lb, fc0, lb2);
                // Index 2 of sb is the font digit in "/F1", so after a ruby this restores
                // full-size text in F1, whose base font already follows prGoth (F3 is always bold).
                sb.setCharAt(2,'1');
                pdf_datasv2( new String(sb) );
                rubi=0; // ルビ解除
                bar=0;
            }
            trp=nx;
        }
    }

    /**
     * Turns a column index into a Y in content units, counting down from the top margin and
     * centring the glyph in its cell; e.g. height 4761, top 238, pitch 220, width 198: column 0
     * gives 4761-238-0-11 = 4512.
     */
    private int cpos(int c) { // Y Col val-> pt
        return cli_height-ev_y_top -c*clm_pitch -(clm_pitch-char_width)/2;
    }

    private int lpos(int l) { // X
        return ev_x_top +G.prLnval*line_pitch + (-l*line_pitch) -line_pitch/2;
    }


    /**
     * Draws ruby s at half size beside its base, where i is the base line, j its column and k the
     * base length; the text is shifted right by four fifths of a glyph width.
     */
    private void pdf_rubysv(String s,int i,int j,int k) {
        //
        // ルビ本体
        //
        int lbpt=(int)( (float)char_width*4/5 ); // ルビのX方向ずらし量
        int dd= s.length(); // 文字数
        if( dd==0 ) return; // ルビ文字なし
        // At half size a column holds two ruby characters, so a reading longer than twice the
        // remaining columns puts its first two characters on the base line and the rest at column
        // 0 of the following line, with half the normal spacing.
        if( dd>(G.prClval-j)*2 ){ // はみ出し対策
            C.l(k+" "+dd+" "+ j +" "+ s);
            float ff= txspc /2;
            final String ttstr= String.format(Locale.US,"/F1 %d Tf %.1f Tc",txfsz/2,ff); // ルビ文字サイズ
            pdf_datasv2(ttstr);
            final String head= s.substring(0,2);
            pdf_strsv(lpos(i)+lbpt,cpos(j),head,false); // 行末側の2文字
            s= s.substring(2);
            ++i; // 次行へ
            j=0;
        } else { // 割り付け処理
            // Spacing scales with the square of 1.55 times the base-to-ruby ratio: k 2 and dd 4
            // give 0.775 squared, about 0.60 of txspc.
            float ff= (float)( (float)k /(float)dd * 1.55 ); // ルビ親文字数とルビ文字数の比
            ff= txspc *ff * ff;
            final String ttstr= String.format(Locale.US,"/F1 %d Tf %.1f Tc",txfsz/2,ff); // ルビ文字サイズ
            C.l(k+" "+dd+" "+ ff+" "+s+" "+ttstr);
            pdf_datasv2(ttstr);
        }
        pdf_strsv(lpos(i)+lbpt,cpos(j),s,false);
    }

    /**
     * Prints the page label, e.g. the title plus an ideographic space (only when the title is
     * longer than one character) and "3/10", with a trial notice when G.free is false; it uses F6
     * at two thirds of the text size, half a line left of the grid origin and one pitch below it.
     */
    void pdf_page_id(int i,int i2){ // ページID印字
        final String fidstr= String.format("/F6 %d Tf %d Tc",
                (int)( (float)txfsz *2f/3f),0);
        pdf_datasv2(fidstr);
        String pid2=(G.ttl[M.ti()].length()>1)? G.ttl[M.ti()]+"\u3000": "";
        final String free_msg= (G.free)? "": "\u3000原稿作文試用中";
        this.pdf_strsv( ev_x_top-line_pitch/2, ev_y_top-clm_pitch,
                pid2+i+"/"+i2+free_msg,false );
    }

    /**
     * Writes one text-show operation: a Tm at (x, y) converted from content units to points,
     * unrotated when f is false and turned a quarter when true, then the string as Shift_JIS bytes
     * in hex.
     */
    void pdf_strsv( int x,int y,String ss,boolean f ){
        //
        // 座標指定文字列 (共通型)
        //
        String s=null;
        if( !f ){
            // 座標値を短縮値に変更
            s= String.format("1 0 0 1 %d %d Tm <", x/pdf_mag ,y/pdf_mag );
        } else { // 回転
            s= String.format("0 -1 1 0 %d %d Tm <", x/pdf_mag ,y/pdf_mag );
        }
        G.pb.append(s);
        ptr+= s.length();
        int blklen = ss.length()*4+10;
        byte[] bbt = new byte[blklen];
        try {
            bbt = ss.getBytes("Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int dlen=bbt.length;
        for(int ii=0;ii<dlen;++ii){
            // Formatter prints a negative byte as its unsigned value, so each byte adds exactly
            // two hex digits, matching the ptr increment below.
            G.pb.append(String.format("%02X", bbt[ii] ));
        }
        ptr+= dlen*2;
        pdf_datasv2("> Tj");
    }

    /**
     * Appends grid segments in content units (the caller's cm scales them), from the rightmost
     * boundary leftward by line_pitch for prLnval+1 boundaries; both loops leave only through
     * their break checks.
     */
    void pdf_grid(){
        // 原稿用紙枠 左下原点、上方向Y正
        // 右x
        int x= line_pitch*G.prLnval +ev_x_top ;
        int y= cli_height-ev_y_top; // 上y
        final int yend= cli_height-ev_y_top -clm_pitch*G.prClval ; // 下y
        float fVal =0;
        int cadj = 0;
        // Ribbon styles draw each boundary as two lines cadj apart from it, cadj being half of
        // char_width left uncovered by prGrdw percent; the outermost boundaries get only their
        // inner line.
        if( G.prGrid>1 ){ // リボン
            // 補正値
            fVal= (char_width-(float)char_width *G.prGrdw/100)/2;
            cadj = (int)fVal;
        }
        int ii = 0;
        do {
            if (ii > G.prLnval) break; // 行数越え終了
            if( G.prGrid ==1 ){ // 枠線のみ
                pdf_linesv(x,y,x,yend);
            } else {
                if( ii>0 ){ // 中央-X巾
                    int x3= x+cadj;
                    pdf_linesv(x3,y,x3,yend);
                }
                if( ii<G.prLnval ){ //  中央+X巾
                    int x3= x-cadj;
                    pdf_linesv(x3,y,x3,yend);
                }
            }
            // Style 3 also draws prClval+1 horizontal cell lines within each line, between the two
            // ribbon edges and one clm_pitch apart.
            if( G.prGrid ==3 && ii<G.prLnval ){  // マス目の横線
                int x3= x-(line_pitch -cadj);
                int x4= x-cadj;
                int y3= y;
                int ii2= 0;
                do {
                    if (ii2 > G.prClval) break; // 桁数越え終了
                    pdf_linesv( x3,y3,x4,y3);
                    y3-= clm_pitch;
                } while(++ii2>0); //  Loop end
            }
            x-=line_pitch;
        } while(++ii>0); //  Loop end
    }

    /**
     * Adds a move and line-to pair to the open path; nothing is stroked until the S written after
     * pdf_grid.
     */
    void pdf_linesv(int x1,int y1, int x2,int y2){
        //
        // 線データ
        //
        final String s0= String.format("%d %d m %d %d l\r\n", x1,y1, x2,y2 );
        G.pb.append( s0 );
        ptr+= s0.length();
    }

    /**
     * c below 100 sets the fill colour from the 16-entry palette, and c from 100 sets the stroke
     * colour from entry c-100; components are scaled to 0..1, e.g. entry 9 gives 1.000 0.000
     * 0.000.
     */
    void pdf_color(int c){
        final int[][] colp={{0,0,0},{128,0,0},{0,128,0},{128,128,0},
                {0,0,128},{128,0,128},{0,128,128},{128,128,128},
                {192,192,192},{255,0,0},{0,255,0},{255,255,0},
                {0,0,255},{255,0,255},{0,255,255},{255,255,255},
        };
        String s= null;
        if(c<100) s= String.format("%.3f %.3f %.3f rg", colp[c][0]/(float)255,
                colp[c][1]/(float)255, colp[c][2]/(float)255 ); // non stroking ( 値を0-1に正規化
        else {
            c-=100;
            s= String.format("%.3f %.3f %.3f RG", colp[c][0]/(float)255,
                    colp[c][1]/(float)255, colp[c][2]/(float)255 ); // stroking ( 値を0-1に正規化
        }
        pdf_datasv2(s);
    }

    /**
     * Sets the fill colour from a packed 0xRRGGBB value, e.g. 0xFF8000 gives 1.000 0.502 0.000.
     */
    void pdf_color_RGB( int c){
        String s= String.format("%.3f %.3f %.3f rg", ((c>>16) &0xFF)/(float)255,
                ((c>>8) &0xFF)/(float)255, (c&0xFF)/(float)255 ); // non stroking ( 値を0-1に正規化
        pdf_datasv2(s);
    }

    /**
     * Writes entries until "EOD"; each array must hold that marker within its first 100 entries.
     */
    void pdf_fixsv( String[] s ){ // 固定データ ("EOD"まで)
        for(int ii=0;ii<100;++ii){
            if( s[ii].equals("EOD") ) break; // END
            pdf_datasv( s[ii] );
        }
    }

    /**
     * A line containing " obj" (which "endobj" lacks, having no space) starts an object, so its
     * offset is recorded before the line is appended.
     */
    void pdf_datasv( String s ){ // データ (obj位置記録付)
        if( s.indexOf(" obj") >-1 ){
            obj[obp]  = ptr; // オブジェクト格納アドレス
            ++obp;
        }
        G.pb.append(s+"\r\n");
        ptr+= s.length()+2; // 位置加算
    }
    /**
     * Same as pdf_datasv without offset recording, for lines that never begin an object.
     */
    void pdf_datasv2( String s ){ // データ
        G.pb.append(s+"\r\n");
        ptr+= s.length()+2; // 位置加算
    }
    /**
     * Used only after the last object, so ptr stays at the point where the xref section begins and
     * startxref can be computed from it.
     */
    void pdf_append(String s){ // (Xref)
        // 位置未加算
        G.pb.append(s+"\r\n");
    }
    /**
     * Encodes s as UTF-16BE hex with a leading byte order mark, four digits per char, e.g. "A"
     * becomes FEFF0041; the result is written inside < > in the info dictionary.
     */
    String cnvCode( String s ){ // コード変換処理
        int ch;
        String s0,v="FEFF"; // Unicode UTF16-BE BOM
        final int cnt= s.length();
        for(int ii=0;ii<cnt;++ii){
            ch=s.charAt(ii);
            s0= String.format("%04X",ch);
            v+= s0;
        }
        return v;
    }

    // 進捗表示用の待機
    public synchronized void sleep(long t){
        // wait needs this object's monitor, hence synchronized; the wait ends after t ms, on
        // notify, or on an interrupt, which is ignored.
        try{
            this.wait(t);
        }
        catch (InterruptedException e){
        }
    }

}
