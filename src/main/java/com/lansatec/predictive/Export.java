package com.lansatec.predictive;

import android.content.Context;
import android.util.Log;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceCmyk;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.action.PdfAction;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.ColumnDocumentRenderer;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

public class Export implements IExport
{
    private static final String TAG = "*Export*";

    protected PdfWriter writerPdf = null;
    private PdfFont fontDef;
    private PdfFont fontMedium;
    private PdfFont fontDefBold;
    protected Context context;

    Paragraph titleHeader = null;
    Paragraph footerUrl;

    Rectangle[] rectHeader = null, rectFooter = null;
    Table tableHeader = null;

    protected Report reportData;
    protected String directSave;

    @Override
    public boolean createPdf()
    {
        // The base class builds no PDF and reports false.
        return false;
    }

    /**
     *
     * @param reportData Receive a report class with ready-made data for output to report.
     * @param context
     */
    protected Export (Report reportData, Context context)
    {
        //путь, куда будем сохранять все файлы
        String path = context.getFilesDir() + File.separator + "Export" + File.separator;
        this.reportData = reportData;
        this.directSave = path;
        this.context = context;

        //проверку директории вначале делаем
        File dir = new File(path);
        // mkdir creates only the final Export folder, so the files directory must already exist.
        if (!dir.exists())
            dir.mkdir();
        if (!dir.exists()) {
            Log.e(TAG, "not directory " + path);
            // Returning here, or failing below, leaves writerPdf null, so code using writerPdf
            // must check it first.
            return;
        }

        //копируем шрифты в внутренний каталог приложения
        copyFileFromRes(R.raw.roboto_regular, getFontPath());
        copyFileFromRes(R.raw.roboto_black, getFontBoldPath());
        copyFileFromRes(R.raw.roboto_medium, getFontMediumPath());

        //копируем иконки pdf_bad/pdf_good
        copyFileFromRes(R.raw.pdf_bad, path + "pdf_bad.png");
        copyFileFromRes(R.raw.pdf_good, path + "pdf_good.png");

        //копируем qrcode
        copyFileFromRes(R.raw.pdf_qrcode, path + "pdf_qrcode.png");

        copyFileFromRes(R.raw.pdf_info_predictive_icon, path + "pdf_info_predictive_icon.png");
        copyFileFromRes(R.raw.pdf_snapshot_predictive_icon, path + "pdf_snapshot_predictive_icon.png");
        copyFileFromRes(R.raw.pdf_zone_predictive_icon, path + "pdf_zone_predictive_icon.png");
        copyFileFromRes(R.raw.pdf_calendar, path + "pdf_calendar.png");
        copyFileFromRes(R.raw.pdf_routers, path + "pdf_routers.png");
        copyFileFromRes(R.raw.pdf_size, path + "pdf_size.png");
        copyFileFromRes(R.raw.pdf_viz, path + "pdf_viz.png");
        copyFileFromRes(R.raw.pdf_additionalinfo, path + "pdf_additionalinfo.png");

        // The report file goes into the same Export folder as the fonts and icons.
        path = Paths.get(path, this.reportData.fileName).toString();
        File fileHandle =  new File(path);
        // An existing file is kept, and the writer below then opens it.
        if (!fileHandle.exists())
        {
            try
            {
                fileHandle.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG, e.getMessage(), e);
            }
        }

        if (!fileHandle.exists()) {
            Log.e(TAG, "not file " + path);
            return;
        }

        try
        {
            this.writerPdf = new PdfWriter(fileHandle);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /** Simple color library setup */
    protected static class Colors
    {
        /**
         * All four CMYK components are zero, meaning no ink. The colour carries no alpha.
         */
        public static Color Transparent = new DeviceCmyk(0, 0, 0, 0);
        public static Color Black = new DeviceRgb(0, 0, 0);
        public static Color DarkGray = new DeviceRgb(57,57,57);
        public static Color DarkGray27 = new DeviceRgb(27,27,27);
        public static Color LightGray = new DeviceRgb(200, 200, 200);

        public static Color Blue = new DeviceRgb(60, 120, 255);
        public static Color Green = new DeviceRgb(60, 200, 20);
        public static Color Red = new DeviceRgb(255, 50, 50);
        public static Color Violet = new DeviceRgb(180, 90, 200);
    }

    //возвращает шрифт
    protected PdfFont getFont ()
    {
        try
        {
            // The font is loaded once and cached. If loading fails, the field stays null, null is
            // returned, and the next call tries again.
            if (fontDef == null)
                fontDef = PdfFontFactory.createFont(getFontPath());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return fontDef;
    }
    //возвращает шрифт Medium
    protected PdfFont getFontMedium ()
    {
        try
        {
            // Same caching and null-on-failure rule as getFont.
            if (fontMedium == null)
                fontMedium = PdfFontFactory.createFont(getFontMediumPath());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return fontMedium;
    }
    //коплирование из ресурсов
    private void copyFileFromRes (int resFile, String pathDest)
    {
        Utils.copyFileFromRes(context, resFile, pathDest);
    }

    /** Функция для задания абсолютного пути где лежит файл шрифта roBold */
    @Override
    public String getFontBoldPath() {
        return context.getFilesDir() + File.separator + "Export" + File.separator  + "roboto_black.ttf";
    }

    /** Функция для задания абсолютного пути где лежит файл шрифта roReg */
    @Override
    public String getFontPath() {
        return context.getFilesDir() + File.separator + "Export" + File.separator   + "roboto_regular.ttf";
    }

    /** Функция для задания абсолютного пути где лежит файл шрифта roMedium */
    @Override
    public String getFontMediumPath() {
        return context.getFilesDir() + File.separator + "Export" + File.separator   + "roboto_medium.ttf";
    }

    //возвращает жирный шрифт
    protected PdfFont getFontBold() {
        try {
            // Same caching and null-on-failure rule as getFont.
            if (fontDefBold == null)
                fontDefBold = PdfFontFactory.createFont(getFontBoldPath());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return fontDefBold;
    }

    /**
     * Добавление новой страницы, кроме первой листа
     * @param document
     * @param pdfDocument
     */
    protected void addNewPage (Document document, PdfDocument pdfDocument)
    {
        //добавление нового листа на страницу, за исключением первого листа
        //первый лист заполняется при инициализации документа
        if(pdfDocument.getNumberOfPages() != 0)
        {
            document.add(new AreaBreak());
        }
    }

    /**
     * We deduct all the lengths available for text links
     * We substitute this length to compute the length that can be allocated to the path.
     * @param listTitle Title of structure headers
     * @param currentFont Fonts
     * @param currentFontSize Font size
     * @param pageSize Page Format
     * @return Return a parsed array of headers.
     */
    private ArrayList<StringTitle> correctionLenHeaderText (ArrayList<StringTitle> listTitle, PdfFont currentFont, float currentFontSize, PageSize pageSize)
    {
        // With zero or one title there is no gap to share, and the list comes back as given,
        // without shortening.
        if (listTitle.size() < 2)
            return listTitle;

        ArrayList<StringTitle> list = new ArrayList<>();
        float lenPage = pageSize.getWidth();
        String cutLink;
        int lenSymbol = 0;
        //чтобы получить свободное место между всеми, из страницы чобытаем 57 по бокам и 19 между каждым
        //загоняем иконки
        float middleSize = lenPage - 57 - 57 - (listTitle.size() - 1) * 19;
        //узнаем ширину последней ссылки
        float lastLinkLen = currentFont.getWidth(listTitle.get(listTitle.size()-1).text, currentFontSize);
        //убираем из общей длины длину последней ссылки
        middleSize = middleSize - lastLinkLen;

        // Each title except the last gets an equal share, kept between 50 and 175. Continuing the
        // example with a last link 80 wide: (443 - 80) / 2 = 181.5, clamped to 175.
        float middleHeaderLen = Math.max(50, Math.min(middleSize / (listTitle.size()-1), 175));

        // Every title, the last one included, is checked against the same middleHeaderLen.
        for (StringTitle element : listTitle)
        {
            //если длина вышла за пределы, обрезаем ее и добавляем сразу список дальше
            if (middleHeaderLen < currentFont.getWidth(element.text, currentFontSize))
            {
                lenSymbol = 0;
                // Each pass drops one more trailing character and appends "...". The length check
                // stops the loop at "..." alone, so substring never gets a negative end.
                while (true)
                {
                    lenSymbol++;
                    cutLink = element.text.substring(0, element.text.length() - lenSymbol) + "...";
                    if ( (middleHeaderLen >= currentFont.getWidth(cutLink, currentFontSize)) || (lenSymbol >= element.text.length()))
                        break;
                }
            }
            else
            {
                //оставим все дальше
                cutLink = "";
            }

            if (!cutLink.isEmpty())
            {
                // The StringTitle is changed in place, so the caller's HeaderText keeps the
                // shortened text and later pages measure the already shortened string.
                element.text = cutLink;
                list.add(element);
            }
            else
                list.add(element);
        }

        // Holds the same objects as the input, one per title, in the same order.
        return list;
    }

    /**
     * Page event handler that draws the header and the footer of each page.
     */
    protected class HeaderAndFooterHandler implements IEventHandler
    {
        ArrayList<HeaderText> headerTextOnPage;

        protected HeaderAndFooterHandler(ArrayList<HeaderText> headerTextOnPage)
        {
            this.headerTextOnPage = headerTextOnPage;
        }

        //main event handle page
        @Override
        public void handleEvent(Event event)
        {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfPage page = docEvent.getPage();
            PdfDocument pdfDoc = docEvent.getDocument();
            int pageNumber = pdfDoc.getPageNumber(page);
            /////////////// HEADER ///////////////////
            ArrayList<StringTitle> cutStringList = new ArrayList<>();
            //поиск соответсвующего заголовка на конкретную страницу
            boolean tPage = false;
            ArrayList<Line> drawLine = null;
            for (HeaderText text : headerTextOnPage)
            {
                // headerTextOnPage must be sorted by ascending numberPage. The loop keeps the last
                // entry whose numberPage is at most the current page and stops at the first later
                // one. With entries for pages 1 and 3, page 2 uses the first entry and pages 3
                // onward use the second.
                if (pageNumber < text.getNumberPage())
                    break;
                cutStringList = text.getArrText();
                tPage = text.isTitlePage;
                drawLine = text.drawLine;
            }
            // Pages before the first entry, or whose entry has no titles, get no header, footer or
            // corner marks.
            if (cutStringList.size() == 0)
                return;
            // This Document is never closed, because closing a Document also closes the
            // PdfDocument it wraps. Each renderer is closed instead to flush its table.
            Document doc = new Document(pdfDoc);
            // A title page with exactly two lines gets only those lines, drawn beneath the page
            // content. It returns before any header, footer or marks.
            if (tPage && drawLine != null && drawLine.size() == 2)
            {
                //прорисуем линии
                float width = 2F;
                Color color = Colors.Black;

                //Create a new layer below the main content but above the background
                PdfCanvas over = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), doc.getPdfDocument());

                //Apply attributes for vector drawings
                over.setLineWidth(width)
                .setStrokeColor(color)

                        //у нас 2 линии
                .moveTo(drawLine.get(0).getStartPoint().getFX(),
                        drawLine.get(0).getStartPoint().getFY())
                .lineTo(drawLine.get(0).getEndPoint().getFX(),
                        drawLine.get(0).getEndPoint().getFY())

                .moveTo(drawLine.get(1).getStartPoint().getFX(),
                        drawLine.get(1).getStartPoint().getFY())
                .lineTo(drawLine.get(1).getEndPoint().getFX(),
                        drawLine.get(1).getEndPoint().getFY())

                .closePathStroke();
                over.stroke();
                over.release();
                return;
            }



            //Set the header from the top line,
            if (rectHeader == null)
            {
                // Created once and reused for every later page. The header box starts at x 57, y
                // 753 and is 564 wide and 49 high.
                rectHeader = new Rectangle[]{new Rectangle(57, 753, 564, 49)};
            }
            ColumnDocumentRenderer renderer = new ColumnDocumentRenderer(doc, rectHeader);
            titleHeader = new Paragraph();
            // Titles are measured with the bold font at size 10 against the document's default
            // page size, not this page's own size.
            ArrayList<StringTitle> titleList = correctionLenHeaderText(cutStringList, getFontBold(), 10, doc.getPdfDocument().getDefaultPageSize());

            //генерация разделительной иконки
            PdfFormXObject template = new PdfFormXObject(new Rectangle(19, 6));
            PdfCanvas canvas = new PdfCanvas(template, pdfDoc);
            canvas.setLineWidth(1);
            canvas.setStrokeColor(Colors.Violet);
            canvas.setFillColor(Colors.Transparent);
            float x1 = 8;
            float y1 = 0;
            float distance = 3;
            canvas.moveTo(x1, y1);
            canvas.lineTo(x1 + distance, y1 + 3);
            canvas.lineTo(x1, y1 + 6);
            canvas.stroke();
            canvas.release();
            Image imgIcoHeader = new Image(template);

            int i = 1;
            for (StringTitle item : titleList)
            {
                // The last title is black and the ones before it dark gray. A separator follows
                // every title except the last.
                Color color = i == titleList.size() ? Colors.Black : Colors.DarkGray;
                // linkText is used as a named destination for the go-to action.
                titleHeader.add(new Text(item.text).setFont(getFont()).setFontSize(10).setFontColor(color).setAction(PdfAction.createGoTo(item.linkText)));
                if (i != titleList.size())
                    titleHeader.add(imgIcoHeader);
                i++;
            }

            tableHeader = new Table(1);
            tableHeader.setWidth(UnitValue.createPercentValue(91));

            Cell cellHeader = new Cell();
            cellHeader.setBorder(Border.NO_BORDER);
            cellHeader.setMinHeight(16);
            cellHeader.setVerticalAlignment(VerticalAlignment.BOTTOM);
            cellHeader.add(titleHeader);

            tableHeader.addCell(cellHeader);


            doc.setRenderer(renderer);
            doc.add(tableHeader);
            renderer.close();

            /////////////// FOOTER ///////////////////
            if (rectFooter == null)
            {
                // The footer box and the URL paragraph are built on the first page that reaches
                // this point and reused on later pages.
                rectFooter = new Rectangle[]{new Rectangle(57, 10, 564, 49)};
                footerUrl = new Paragraph(new Text("vendor.example").setFont(getFontMedium()).setFontSize(11).setFontColor(Colors.Black));
                footerUrl.setTextAlignment(TextAlignment.LEFT);
            }
            // This is the same value as pageNumber above and is 1-based.
            Paragraph footerCurrentPage = new Paragraph(new Text(Integer.toString(pdfDoc.getPageNumber(page))).setFont(getFontMedium()).setFontSize(11).setFontColor(Colors.Black));
            footerCurrentPage.setTextAlignment(TextAlignment.RIGHT);


            ColumnDocumentRenderer rendererFooter = new ColumnDocumentRenderer(doc, rectFooter);
            // Two equal columns, with the URL on the left and the page number on the right.
            Table tableFooter = new Table(new float[]{1, 1});
            tableFooter.setWidth(UnitValue.createPercentValue(91));

            Cell cellFooter1 = new Cell();
            cellFooter1.setBorder(Border.NO_BORDER);
            cellFooter1.setMinHeight(16);
            cellFooter1.setVerticalAlignment(VerticalAlignment.BOTTOM);
            cellFooter1.add(footerUrl);

            Cell cellFooter2 = new Cell();
            cellFooter2.setBorder(Border.NO_BORDER);
            cellFooter2.setMinHeight(16);
            cellFooter2.setVerticalAlignment(VerticalAlignment.BOTTOM);
            cellFooter2.add(footerCurrentPage);

            tableFooter.addCell(cellFooter1);
            tableFooter.addCell(cellFooter2);

            doc.setRenderer(rendererFooter);
            doc.add(tableFooter);
            rendererFooter.close();

            //прорисуем прямоугольники на страницах
            //получим холст
            PdfCanvas canvasStartPage = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
            // Violet marks: 49 by 16 at (0, 784) in the top-left corner, and 23 by 16 at (572, 41)
            // near the footer.
            canvasStartPage.saveState()
                    .setFillColor(Colors.Violet)
                    .rectangle(0, 784, 49, 16)
                    .fill()
                    .saveState() // спаслись
                    .setFillColor(Colors.Violet)
                    .rectangle(572, 41, 23, 16)
                    .fill()
                    .restoreState()
                    .restoreState();
            canvasStartPage.stroke();
            canvasStartPage.release();
        }
    }

    /**
     * Class for storing parameters formatted headings.
     */
    protected class HeaderText
    {
        /**
         * Class for storing parameters formatted headings.
         * @param numberPage Number of the page that needs to be addressed
         * @param arrText     Array of lines to output
         * @param isTitlePage Whether this is an end-to-end heading.
         * @param drawLine    Lines drawn on the title page
         */
        protected HeaderText(int numberPage, ArrayList<StringTitle> arrText, boolean isTitlePage, ArrayList<Line> drawLine)
        {
            this.numberPage = numberPage;
            this.arrText = arrText;
            this.isTitlePage = isTitlePage;
            this.drawLine = drawLine;
        }

        /**
         * Class for storing parameters formatted headings.
         * @param numberPage Number of the page that needs to be addressed
         * @param arrText List of lines to output
         */
        protected HeaderText(int numberPage, ArrayList<StringTitle> arrText)
        {
            // isTitlePage stays false and drawLine stays null, so pages using this entry never get
            // title lines.
            this.numberPage = numberPage;
            this.arrText = arrText;
        }

        protected HeaderText()
        {
           // An empty arrText makes the handler draw nothing on the pages this entry covers.
           arrText = new ArrayList<>();
        }

        /** Page, from which it is necessary to change the text */
        int numberPage = 0;
        /** Whether this is an end-to-end heading */
        boolean isTitlePage = false;

        ArrayList<StringTitle> arrText;
        ArrayList<Line> drawLine;

        public int getNumberPage() { return numberPage;  }
        public ArrayList<StringTitle> getArrText() { return  arrText; }
    }

    /**
     * Класс для хранения строки заголовка с ссылкой на страницу.
     */
    public class StringTitle
    {
        public String text, linkText;
        public StringTitle(String str, String linkText)
        {
            this.text = str;
            this.linkText = linkText;
        }
    }

}
