/*
 * Turns a Report into a multi-section PDF with iText: an optional title page, optional contents,
 * an optional general-info page, then a page per zone and per snapshot, each snapshot followed by
 * its heatmap pages. createPdf first calls initData, which loads icons and numbers zones and
 * snapshots, then runs the builders in page order. Each builder records its own page number and
 * appends a HeaderText entry to one shared list given to the page-end handler. The contents are
 * built twice: early to reserve pages, then at the end, once page numbers exist, with the new
 * pages moved into the reserved slots.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.util.Log;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.action.PdfAction;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Subclass of ExportPdf whose report data, writer, fonts and page helpers it calls. An instance
 * keeps per-run state (loaded icons and two number caches) that initData fills and the page
 * builders read.
 */
public class ExportAdvancedPdf extends ExportPdf{
    /**
     * Tag for the error log written when createPdf fails.
     */
    private final String TAG = "*ExportAdvancedPdf*";

    /**
     * Raw icon data read by initData from files under directSave; builders scale their own Image
     * copies from these, so initData must run before any page is built.
     */
    private ImageData imageDataInfoPredictive;
    private ImageData imageDataSnapshotPredictive;
    private ImageData imageDataZonePredictive;
    private ImageData imageDataZoneSize;
    private ImageData imageDataSnapshotViz;
    private ImageData imageDataCalendar;
    private ImageData imageDataRouters;

    /**
     * Icons scaled to 16 points once in initData and reused: imageCalendar in every dates frame,
     * imageRouters and imageSnapshotPredictive in the statistic boxes.
     */
    Image imageCalendar;
    Image imageRouters;
    Image imageZonePredictive;
    Image imageSnapshotPredictive;

    /**
     * Caches of display numbers keyed by zone id and by snapshot id; the first string computed for
     * an id is kept for the rest of the run, e.g. "2" for a zone and "2.3" for a snapshot.
     */
    private final Map<Long, String> mapStrNumZoneContent = new HashMap<>();
    private final Map<Long, String> mapStrNumSnapshotContent = new HashMap<>();

    /**
     * The constructor only calls the ExportPdf constructor, so any FileNotFoundException comes
     * from there.
     */
    public ExportAdvancedPdf(Report data, Context context) throws FileNotFoundException {
        super(data, context);
    }

    /**
     * Lays out the title page (header, project name, surveyor and date, QR code block). It returns
     * two horizontal rules that createPdf hands to the page-end handler together with the page-1
     * header entry.
     */
    private ArrayList<Line> buildTitlePage(Document doc, ArrayList<HeaderText> listHeaderText) throws MalformedURLException {
        ArrayList<Line> result = new ArrayList<>();

        final int luserx = 60;
        final int ruserx = 58;
        final int tusery = 60;
        final int busery = 87;
        // Document.setMargins takes top, right, bottom, left, so this gives top 60, right 58,
        // bottom 60, left 87, whatever the constant names say.
        doc.setMargins(luserx, ruserx, tusery, busery);

        addNewPage(doc, doc.getPdfDocument());

        if (doc != null) {
            final double offsetText = 10;

            PdfFont fontBold = getFontBold();
            float widthTextTitlePage = fontBold.getWidth(reportData.TP_PREDICTIVE_HEADER, 13f);
            // Height of the header text from descent to ascent at 13 points; half of it added to
            // the top margin puts the rules level with the middle of the header line.
            float heightTextFontOfLine = (fontBold.getAscent(reportData.TP_PREDICTIVE_HEADER, 13f) - fontBold.getDescent(reportData.TP_PREDICTIVE_HEADER, 13f));
            float halfHeightTextFontOfLine = heightTextFontOfLine / 2;
            float yLineTitlePage = doc.getTopMargin() + halfHeightTextFontOfLine;

            PageSize pageSize = doc.getPdfDocument().getDefaultPageSize();

            // Left rule from the page edge to 10 points before the left margin, e.g. x=0 to x=77
            // with the 87-point left margin.
            Line leftLine = new Line(new PointPredictive(0, pageSize.getTop() - yLineTitlePage),
                    new PointPredictive(doc.getLeftMargin() - offsetText, pageSize.getTop() - yLineTitlePage));

            // Right rule starts 10 points after the measured end of the header text, leaving a gap
            // on both sides of the title, and runs to the full page width.
            Line rightLine = new Line(new PointPredictive(doc.getLeftMargin() + widthTextTitlePage + offsetText, pageSize.getTop() - yLineTitlePage),
                    new PointPredictive(pageSize.getWidth(), pageSize.getTop() - yLineTitlePage));

            result.add(leftLine);
            result.add(rightLine);

            // add page title
            Paragraph paragraph = new Paragraph(reportData.TP_PREDICTIVE_HEADER);
            paragraph.setFont(fontBold);
            paragraph.setTextAlignment(TextAlignment.LEFT);
            paragraph.setMultipliedLeading(0.2f);
            paragraph.setFontColor(Export.Colors.Black);;
            paragraph.setFontSize(13f);

            doc.add(paragraph);
            // Empty paragraph with leading 18 acts as a large vertical gap between the header and
            // the project name.
            doc.add(new Paragraph("\n").setMultipliedLeading(18f));

            // Locale.ROOT makes the upper-casing independent of the device locale, so letters such
            // as the Turkish dotted i do not change form.
            Paragraph nameProject = new Paragraph(reportData.name.toUpperCase(Locale.ROOT));
            nameProject.setFont(fontBold);
            nameProject.setTextAlignment(TextAlignment.LEFT);
            nameProject.setMultipliedLeading(1.0f);
            nameProject.setFontColor(Export.Colors.Black);;
            nameProject.setFontSize(40f);

            doc.add(nameProject);

            Paragraph paragraphSurveyorsName = null;
            // Picks the subtitle: surveyor name and date both present gives "name date" joined by
            // a space; only one present gives that one; neither gives no paragraph at all.
            if (!Utils.isNullOrEmpty(reportData.surveyorsName) && !Utils.isNullOrEmpty(reportData.strDate)) {
                paragraphSurveyorsName = new Paragraph(reportData.surveyorsName + " " + reportData.strDate);
            } else {
                if (!Utils.isNullOrEmpty(reportData.surveyorsName))
                    paragraphSurveyorsName = new Paragraph(reportData.surveyorsName);
                else {
                    if (!Utils.isNullOrEmpty(reportData.strDate))
                        paragraphSurveyorsName = new Paragraph(reportData.strDate);
                }
            }

            if (paragraphSurveyorsName != null) {
                paragraphSurveyorsName.setFont(getFont());
                paragraphSurveyorsName.setTextAlignment(TextAlignment.LEFT);
                paragraphSurveyorsName.setMultipliedLeading(3.0f);
                paragraphSurveyorsName.setFontColor(Export.Colors.DarkGray27);;
                paragraphSurveyorsName.setFontSize(16f);

                doc.add(paragraphSurveyorsName);
            }

            // QR image loaded from directSave joined with pathQRCode and forced to 80x80 points;
            // an unreadable file makes ImageDataFactory throw, which aborts createPdf.
            Image pngImage = new Image(ImageDataFactory.create(Paths.get(directSave, reportData.pathQRCode).toString()))
                    .scaleAbsolute(80, 80);

            float widthQRCode = 80;
            float widthText = 376;
            float heightQRCodeAndText = 80;
            float marginLeftQRCodeAndText = 24;
            final float yLineQRCodeAndText = 63;

            // Two columns, 104 points (80 image plus 24 spacing) and 376 for the text.
            // setFixedPosition pins the table at left 87 and bottom 63 with width 480, so it stays
            // near the foot of the page however much text sits above.
            Table qrCodeTable = new Table(new float[]{widthQRCode + marginLeftQRCodeAndText, widthText});
            qrCodeTable.setWidth(UnitValue.createPercentValue(100));
            qrCodeTable.setBackgroundColor(Export.Colors.Transparent);
            qrCodeTable.setFixedPosition(busery, yLineQRCodeAndText, widthQRCode + marginLeftQRCodeAndText + widthText);

            Cell headerQRCode = new Cell();
            headerQRCode.setBorder(Border.NO_BORDER);
            headerQRCode.setMinHeight(heightQRCodeAndText);
            headerQRCode.setVerticalAlignment(VerticalAlignment.MIDDLE);
            headerQRCode.add(pngImage);

            // Text cell content: description and application name on one line, then the footer and
            // site lines in a nested paragraph with tighter leading.
            Paragraph description = new Paragraph();
            description.setTextAlignment(TextAlignment.LEFT);
            description.add(new Text(reportData.TP_APP_PREDICTIVE_DESCRIPTION).setFont(getFont()).setFontSize(13f).setFontColor(Export.Colors.DarkGray27));;
            description.add(new Text(" "));
            description.add(new Text(reportData.applicationName).setFont(getFontMedium()).setFontSize(13f).setFontColor(Export.Colors.Black));;
            description.add(new Paragraph("\n").setMultipliedLeading(1.2f));

            Paragraph descriptionApp = new Paragraph();
            descriptionApp.setMultipliedLeading(0.8f);
            descriptionApp.add(new Text(reportData.TP_FOOTER).setFont(getFont()).setFontSize(13f).setFontColor(Export.Colors.DarkGray27));;
            descriptionApp.add(new Paragraph("\n"));
            descriptionApp.add(new Text(reportData.TP_SITE).setFont(getFont()).setFontSize(13f).setFontColor(Export.Colors.DarkGray27));;
            description.add(descriptionApp);

            Cell bodyDescription = new Cell();
            bodyDescription.setBorder(Border.NO_BORDER);
            bodyDescription.setMinHeight(heightQRCodeAndText);
            bodyDescription.setVerticalAlignment(VerticalAlignment.MIDDLE);
            bodyDescription.add(description);
            bodyDescription.setTextAlignment(TextAlignment.LEFT);

            qrCodeTable.addCell(headerQRCode);
            qrCodeTable.addCell(bodyDescription);
            doc.add(qrCodeTable);
        }

        return result;
    }

    /**
     * Contents-table cell with only a 0.5-point light gray rule underneath, the other sides
     * transparent with zero width. It is at least 45.5 points tall, unpadded and bottom-aligned.
     * The paragraph's alignment is set here: left for titles, right for page numbers.
     */
    private Cell getContentCell(Paragraph content, TextAlignment alignment) {
        Cell cell = new Cell();
        final float heightCell = 45.5f;

        cell.setBorderBottom(new SolidBorder(Colors.LightGray, 0.5f));
        cell.setBorderLeft(new SolidBorder(Colors.Transparent, 0.0f));
        cell.setBorderTop(new SolidBorder(Colors.Transparent, 0.0f));
        cell.setBorderRight(new SolidBorder(Colors.Transparent, 0.0f));
        cell.setMinHeight(heightCell);
        cell.setPadding(0.0f);
        cell.setVerticalAlignment(VerticalAlignment.BOTTOM);

        cell.add(content.setTextAlignment(alignment));

        return cell;
    }

    /**
     * Empty borderless 20-point header cell; buildContentPage adds one per column, and as header
     * cells they repeat at the top of every page the contents table spans.
     */
    private Cell getContentHeaderCell() {
        Cell cell = new Cell();
        final float heightHeaderCell = 20.0f;

        cell.setBorder(Border.NO_BORDER);
        cell.setMinHeight(heightHeaderCell);
        cell.setPadding(0.0f);
        cell.setVerticalAlignment(VerticalAlignment.BOTTOM);

        return cell;
    }

    /**
     * Returns the zone's number as text, caching it by zoneId on first use. The first call happens
     * in initData right after setNumZone, so that number is what every later caller sees. Zones
     * sharing a zoneId share the first string; a null zone gives "".
     */
    private String getStrNumZone(Zone zone) {
        String strNumZone = "";
        if (zone != null) {
            if (mapStrNumZoneContent.containsKey(zone.zoneId))
                strNumZone = mapStrNumZoneContent.get(zone.zoneId);
            else {
                strNumZone = Integer.toString(zone.getNumZone());

                mapStrNumZoneContent.putIfAbsent(zone.zoneId, strNumZone);
            }
        }

        return strNumZone;
    }

    /**
     * Builds "zone.snapshot" numbering, e.g. zoneNum 2 and snapshot number 3 give "2.3", and
     * caches it by snapshot id. Once cached, later zoneNum arguments have no effect. Snapshots
     * sharing an id share the first string, and a null snapshot gives "".
     */
    private String getStrNumSnapshot(Snapshot snapshot, int zoneNum) {
        String strNumSnapshot = "";
        if (snapshot != null) {
            if (mapStrNumSnapshotContent.containsKey(snapshot.getId()))
                strNumSnapshot = mapStrNumSnapshotContent.get(snapshot.getId());
            else {
                strNumSnapshot = zoneNum + "." + snapshot.getNumSnapshot();

                mapStrNumSnapshotContent.putIfAbsent(snapshot.getId(), strNumSnapshot);
            }
        }

        return strNumSnapshot;
    }

    /**
     * Wraps CP_ZONE followed by the cached zone number in braces; callers store the result in
     * zone.refPageZone.
     */
    private String getReferenceNumPageZone(Zone zone) {
        return "{" + reportData.CP_ZONE + getStrNumZone(zone) + "}";
    }

    /**
     * Loads seven icons and numbers the model. Zones get 1-based numbers in arrZone order, and
     * each zone's snapshots restart at 1, so the second snapshot of the third zone becomes "3.2".
     * These are the first calls to the two caches, which fixes the strings used later by the
     * contents and page titles. The numbers set here are also what getNumVisualization reads.
     */
    private void initData() throws MalformedURLException {
        imageDataInfoPredictive = ImageDataFactory.create(Paths.get(directSave, reportData.pathInfoPredictiveIcon).toString());
        imageDataSnapshotPredictive = ImageDataFactory.create(Paths.get(directSave, reportData.pathSnapshotPredictiveIcon).toString());
        imageDataZonePredictive = ImageDataFactory.create(Paths.get(directSave, reportData.pathZonePredictiveIcon).toString());
        imageDataCalendar = ImageDataFactory.create(Paths.get(directSave, reportData.pathCalendarIcon).toString());
        imageDataRouters = ImageDataFactory.create(Paths.get(directSave, reportData.pathRoutersIcon).toString());
        imageDataZoneSize = ImageDataFactory.create(Paths.get(directSave, reportData.pathZoneSize).toString());
        imageDataSnapshotViz = ImageDataFactory.create(Paths.get(directSave, reportData.pathSnapshotViz).toString());

        final float sizeImage = 16f;
        imageCalendar = new Image(imageDataCalendar).scaleAbsolute(sizeImage, sizeImage);
        imageRouters = new Image(imageDataRouters).scaleAbsolute(sizeImage, sizeImage);
        imageZonePredictive = new Image(imageDataZonePredictive).scaleAbsolute(sizeImage, sizeImage);
        imageSnapshotPredictive = new Image(imageDataSnapshotPredictive).scaleAbsolute(sizeImage, sizeImage);

        int numZone = 0;
        for (Zone zone: reportData.arrZone) {
            ++numZone;

            // setNumZone must come before the cache calls below, since getStrNumZone reads
            // getNumZone on its first call for this zone.
            zone.setNumZone(numZone);
            zone.refPageZone = getReferenceNumPageZone(zone);
            zone.nameContentZone = reportData.CP_ZONE + getStrNumZone(zone) + ": ";

            int numSnapshot = 0;
            for (Snapshot snapshot: zone.arrSnapshot) {
                ++numSnapshot;

                // setNumSnapshot must precede getStrNumSnapshot for the same reason: the cached
                // "zone.snapshot" string is built from it once.
                snapshot.setNumSnapshot(numSnapshot);
                snapshot.setRefPage(getStrNumSnapshot(snapshot, numZone));
            }
        }
    }

    /**
     * Builds the contents pages in reserving mode (nextBuild false); createPdf uses this before
     * the other sections exist.
     */
    private void buildContentPage(Document doc, ArrayList<HeaderText> listHeaderText, int numPageInfo) throws MalformedURLException {
        buildContentPage(doc, listHeaderText, numPageInfo, false);
    }

    /**
     * Builds the contents: a CP_HEADER heading, then a two-column table (relative widths 400 and
     * 50). It has a row for the general-info page if that page is enabled, a row per zone and an
     * indented row per snapshot, each linked by a named destination to its page. With nextBuild
     * true, the freshly built pages, which land at the end of the file, are moved over the pages
     * the first pass reserved.
     */
    private void buildContentPage(Document doc, ArrayList<HeaderText> listHeaderText, int numPageInfo, boolean nextBuild) throws MalformedURLException {
        final int ltocx = 60;
        final int rtocx = 58;
        final int ttocy = 94;
        final int btocy = 87;
        // Order is top, right, bottom, left: top 60, right 58, bottom 94, left 87.
        doc.setMargins(ltocx, rtocx, ttocy, btocy);

        addNewPage(doc, doc.getPdfDocument());

        // Page number of the first contents page of this pass; after the table is added, comparing
        // it with the page count gives how many pages the contents took.
        int totCountPages = doc.getPdfDocument().getNumberOfPages();

        ArrayList<StringTitle> listStringsTitle = new ArrayList<>(Collections.singleton(new StringTitle(reportData.TP_PREDICTIVE_HEADER, reportData.TP_PREDICTIVE_HEADER)));
        // Header entry keyed by the number of the page the contents start on.
        listHeaderText.add(new HeaderText(totCountPages, listStringsTitle));

        doc.add(new Paragraph(" \n").setMultipliedLeading(2f));
        doc.add(new Paragraph(" \n").setMultipliedLeading(1.7f));
        doc.add(new Paragraph(reportData.CP_HEADER).setFont(getFontMedium()).setFontSize(20f).setFontColor(Export.Colors.Black).setMultipliedLeading(-1.0f));

        final float sizeImage = 16f;
        Image imageInfo = new Image(imageDataInfoPredictive).scaleAbsolute(sizeImage, sizeImage);
        Image imageSnapshot = new Image(imageDataSnapshotPredictive).scaleAbsolute(sizeImage, sizeImage);
        Image imageZone = new Image(imageDataZonePredictive).scaleAbsolute(sizeImage, sizeImage);

        float[] columnPointsContentTable = new float[] {400f, 50f};
        Table contentTable = new Table(columnPointsContentTable);
        contentTable.setWidth(UnitValue.createPercentValue(100));

        contentTable.addHeaderCell(getContentHeaderCell());
        contentTable.addHeaderCell(getContentHeaderCell());

        // Only the top margin changes, to 108; right 58, bottom 94 and left 87 stay as before.
        final int marginTocTopY = 108;
        doc.setMargins(marginTocTopY, rtocx, ttocy, btocy);

        // The general-info row links to the destination named reportData.name, which
        // buildGeneralInfoPage sets on its title. numPageInfo is 0 on the first pass and that
        // page's real number on the second.
        if (reportData.reportOptions.isGeneralInfoIncluded) {
            Paragraph content = new Paragraph().setFontSize(14f);
            content.add(imageInfo.setMarginBottom(-2.4f));
            content.add(new Text(" "));
            content.add(new Text(reportData.CP_GENERAL + ": ").setFont(getFont()).setFontColor(Export.Colors.DarkGray)).setMultipliedLeading(2.0f);
            content.add(new Text(reportData.heatmapProjectName).setFont(getFontMedium()).setFontColor(Export.Colors.Black)).setMultipliedLeading(2.0f);
            content.setAction(PdfAction.createGoTo(reportData.name));

            contentTable.addCell(getContentCell(content, TextAlignment.LEFT));
            contentTable.addCell(getContentCell(new Paragraph(Integer.toString(numPageInfo)).setFont(getFontMedium()).setFontColor(Export.Colors.Black)
                    .setAction(PdfAction.createGoTo(reportData.name))
                    .setMultipliedLeading(2.0f), TextAlignment.RIGHT));
        }

        // Zone rows take their page number from zone.getNumPage(), which buildZonePage sets, so
        // only the second pass shows recorded numbers. Links go to the destination named
        // zone.nameZone, so zone names must differ for each link to reach its own page.
        for (Zone zone: reportData.arrZone) {
            Paragraph content = new Paragraph().setFontSize(14f);
            content.add(imageZone.setMarginBottom(-2.4f));
            content.add(new Text(" "));
            // Recomputed from the caches, so these equal the strings initData stored.
            zone.refPageZone = getReferenceNumPageZone(zone);
            zone.nameContentZone = reportData.CP_ZONE + getStrNumZone(zone) + ": ";
            content.add(new Text(zone.nameContentZone).setFont(getFont()).setFontColor(Export.Colors.DarkGray)).setMultipliedLeading(2.0f);
            content.add(new Text(zone.nameZone).setFont(getFontMedium()).setFontColor(Export.Colors.Black)).setMultipliedLeading(2.0f);
            content.setAction(PdfAction.createGoTo(zone.nameZone));

            contentTable.addCell(getContentCell(content, TextAlignment.LEFT));
            contentTable.addCell(getContentCell(new Paragraph(Integer.toString(zone.getNumPage())).setFont(getFontMedium()).setFontColor(Export.Colors.Black)
                    .setAction(PdfAction.createGoTo(zone.nameZone))
                    .setMultipliedLeading(2.0f), TextAlignment.RIGHT));

            // Snapshot rows are indented 24 points and numbered like "2.3". They show
            // snapshot.getNumberPage(), which buildSnapshotPage sets, and link to the destination
            // named after the snapshot.
            for (Snapshot snapshot: zone.arrSnapshot) {
                Paragraph contentSnapshot = new Paragraph().setFontSize(14f);
                contentSnapshot.setMarginLeft(24);
                contentSnapshot.add(imageSnapshot.setMarginBottom(-2.4f));
                contentSnapshot.add(new Text(" "));
                contentSnapshot.add(new Text(reportData.CP_SNAPSHOT + getStrNumSnapshot(snapshot, zone.getNumZone()) + ": ").setFont(getFont()).setFontColor(Export.Colors.DarkGray)).setMultipliedLeading(2.0f);
                contentSnapshot.add(new Text(snapshot.getName()).setFont(getFontMedium()).setFontColor(Export.Colors.Black)).setMultipliedLeading(2.0f);
                snapshot.setRefPage(getStrNumSnapshot(snapshot, zone.getNumZone()));
                contentSnapshot.setAction(PdfAction.createGoTo(snapshot.getName()));

                contentTable.addCell(getContentCell(contentSnapshot, TextAlignment.LEFT));
                contentTable.addCell(getContentCell(new Paragraph(snapshot.getNumberPage().toString()).setFont(getFontMedium()).setFontColor(Export.Colors.Black)
                        .setAction(PdfAction.createGoTo(snapshot.getName()))
                        .setMultipliedLeading(2.0f), TextAlignment.RIGHT));
            }
        }

        doc.add(contentTable);

        if (nextBuild) {
            // move the rebuilt contents pages in place of the placeholder ones
            PdfDocument pdf = doc.getPdfDocument();
            int totPages = pdf.getNumberOfPages();

            // Pages this pass produced, from totCountPages to totPages inclusive, e.g. pages
            // 40..41 give 2. The loop relies on the first pass having reserved the same number of
            // pages, starting at page 1, or at page 2 when a title page exists (delta).
            int indexPageTocContentPredictive = totPages - totCountPages + 1;
            int delta = reportData.reportOptions.isTitlePageIncluded ? 1 : 0;
            int position = indexPageTocContentPredictive + delta;

            // Works backwards. It removes the last reserved page at position, then moves the
            // current last page in before position. Example with a title page, reserved pages 2..3
            // and new pages 40..41: remove 3, so the new pages become 39..40, then move 40 to 3.
            // Next remove 2 and move the new last page (the first rebuilt one) to 2.
            while (indexPageTocContentPredictive > 0) {
                pdf.removePage(position);
                --totPages;
                pdf.movePage(totPages, position);

                --indexPageTocContentPredictive;
                --position;
            }
        }
    }

    /**
     * Fills a circle of the given radius centred in a 2r by 2r form XObject and wraps it as a
     * layout Image; radius 2 gives the 4-point coloured dot beside each date.
     */
    private Image getCircleImage(PdfDocument pdfDoc, Color color, float radius) {
        PdfFormXObject xObject = new PdfFormXObject(new Rectangle(radius *2, radius *2));
        PdfCanvas canvas = new PdfCanvas(xObject, pdfDoc);
        canvas.saveState();

        canvas.setFillColor(color);
        canvas.circle(radius, radius, radius);
        canvas.fill();

        canvas.release();

        return new Image(xObject);
    }

    /**
     * Icon followed by a 10-point caption; the -4 bottom margin lowers the icon by 4 points
     * relative to the text line. Used as the label in statistic boxes, the dates frame and
     * property rows.
     */
    private Paragraph getIconAndNameStatistic(Image imageStatistic, String nameStatistic) {
        Paragraph nameIconStatistic = new Paragraph();
        nameIconStatistic.setTextAlignment(TextAlignment.LEFT);
        nameIconStatistic.add(imageStatistic.setMarginBottom(-4.0f));
        nameIconStatistic.add(new Text(" ").setFontSize(9f));
        nameIconStatistic.add(new Text(nameStatistic).setFont(getFont()).setFontSize(10f).setFontColor(Export.Colors.DarkGray27));
        nameIconStatistic.setVerticalAlignment(VerticalAlignment.MIDDLE);

        return nameIconStatistic;
    }

    /**
     * Creates a full-width centred table whose column widths come from the ColumnTable list; at
     * 100 percent width they act as relative proportions. It adds one header cell per column with
     * the column name. The first header's 6-point left margin, and 2 for the rest, match the
     * margins the zone and snapshot rows use, keeping headers aligned with values.
     */
    private Table getDetailedTable(ArrayList<ColumnTable> columnTableList) {
        float[] columnsTableProperty = new float[columnTableList.size()];
        for (int i = 0; i < columnsTableProperty.length; ++i) {
            columnsTableProperty[i] = columnTableList.get(i).getWidth();
        }

        Table detailedTable = new Table(columnsTableProperty);
        detailedTable.setHorizontalAlignment(HorizontalAlignment.CENTER);
        detailedTable.setWidth(UnitValue.createPercentValue(100));

        for (int i = 0; i < columnTableList.size(); ++i) {
            Cell headerCellDetailedTable = new Cell();
            final float heightHeaderCellDetailedTable = 35.5f;

            headerCellDetailedTable.setMinHeight(heightHeaderCellDetailedTable);
            headerCellDetailedTable.setBorderBottom(new SolidBorder(Export.Colors.LightGray, 0.5f));
            headerCellDetailedTable.setBorderTop(new SolidBorder(Export.Colors.Transparent, 0.0f));
            headerCellDetailedTable.setBorderRight(new SolidBorder(Export.Colors.Transparent, 0.0f));
            headerCellDetailedTable.setBorderLeft(new SolidBorder(Export.Colors.Transparent, 0.0f));
            headerCellDetailedTable.setPadding(0.0f);
            headerCellDetailedTable.setVerticalAlignment(VerticalAlignment.BOTTOM);

            Paragraph textColumn = new Paragraph(columnTableList.get(i).getName());
            textColumn.setMarginLeft( i == 0 ? 6.0f : 2.0f);
            textColumn.setFont(getFont());
            textColumn.setTextAlignment(TextAlignment.LEFT);
            textColumn.setFontSize(9f);
            textColumn.setFontColor(Export.Colors.DarkGray);
            textColumn.setMultipliedLeading(2.0f);

            headerCellDetailedTable.add(textColumn);
            detailedTable.addHeaderCell(headerCellDetailedTable);
        }

        return detailedTable;
    }

    /**
     * One row of two borderless cells, label and value, at relative widths 168 and 342 across the
     * full width; used for map size and visualization count.
     */
    private Table getTableProperty(Paragraph name, Paragraph content) {
        float[] columnPropertiesPoints = new float[] {168f, 342f};
        Table tableProperty = new Table(columnPropertiesPoints);
        tableProperty.setWidth(UnitValue.createPercentValue(100));

        Cell header = new Cell();
        header.setBorder(Border.NO_BORDER);
        header.add(name);
        tableProperty.addCell(header);

        Cell body = new Cell();
        body.setBorder(Border.NO_BORDER);
        body.add(content);

        tableProperty.addCell(body);

        return tableProperty;
    }

    /**
     * Builds the framed dates box: a six-column inner table (relative widths 146, 16, 10, 166, 10,
     * 156) inside a single bordered cell. Row one holds the calendar caption and a spacer, a green
     * dot with the creation stamp, then a red dot with the changing stamp. Row two puts the two
     * captions in the fourth and sixth columns, under their dates.
     */
    private Table getTableTimeInfo(Document doc, Date createdTime, Date changingTime) {
        float pileOfPointsFirstColumn = 146f;
        float[] columnPropertiesPoints = new float[] {pileOfPointsFirstColumn, 16f, 10f, 166f, 10f, 156f};
        Table tablePredictiveInfoTypes = new Table(columnPropertiesPoints);
        tablePredictiveInfoTypes.setWidth(UnitValue.createPercentValue(100));

        Paragraph nameIconPredictiInfoType = getIconAndNameStatistic(imageCalendar, reportData.GLOB_DATES);

        Cell typeHeader = new Cell();
        typeHeader.setPaddingTop(-4.0f);
        typeHeader.setPaddingLeft(0.0f);
        typeHeader.setBorder(Border.NO_BORDER);
        typeHeader.add(nameIconPredictiInfoType);
        tablePredictiveInfoTypes.addCell(typeHeader);

        Cell spacing = new Cell();
        spacing.setBorder(Border.NO_BORDER);
        spacing.setPadding(0.0f);
        tablePredictiveInfoTypes.addCell(spacing);

        Cell headerIconCreation = new Cell();

        headerIconCreation.add(getCircleImage(doc.getPdfDocument(), Export.Colors.Green, 2f));

        headerIconCreation.setPaddingTop(4.0f);
        headerIconCreation.setPaddingRight(0.0f);
        headerIconCreation.setBorder(Border.NO_BORDER);
        headerIconCreation.setVerticalAlignment(VerticalAlignment.TOP);
        tablePredictiveInfoTypes.addCell(headerIconCreation);

        Cell headerCreation = new Cell();
        headerCreation.setPaddingTop(-3.0f);
        headerCreation.setPaddingLeft(1.0f);
        headerCreation.setBorder(Border.NO_BORDER);

        // Each stamp is one paragraph: dd.MM.yyyy in the medium font, then GLOB_TIME_FORMAT, then
        // HH:mm:ss in the regular font.
        Text creationDate = new Text(Utils.getConvertDateToStr(createdTime, "dd.MM.yyyy"));
        creationDate.setFont(getFontMedium()).setFontSize(10f).setFontColor(Export.Colors.Black);

        Paragraph headerDatePredictiveInfo = new Paragraph(creationDate).setTextAlignment(TextAlignment.LEFT);
        headerDatePredictiveInfo.add(new Text(reportData.GLOB_TIME_FORMAT).setFont(getFont()).setFontSize(10f).setFontColor(Export.Colors.DarkGray));
        Text creationTime = new Text(Utils.getConvertDateToStr(createdTime, "HH:mm:ss"));
        creationTime.setFont(getFont()).setFontSize(10f).setFontColor(Export.Colors.DarkGray);
        headerDatePredictiveInfo.add(creationTime);
        headerDatePredictiveInfo.setMultipliedLeading(1.5f);

        headerCreation.add(headerDatePredictiveInfo);
        tablePredictiveInfoTypes.addCell(headerCreation);


        Cell headerIconChanging = new Cell();

        headerIconChanging.add(getCircleImage(doc.getPdfDocument(), Export.Colors.Red, 2f));

        headerIconChanging.setPaddingTop(4.0f);
        headerIconChanging.setPaddingRight(0.0f);
        headerIconChanging.setBorder(Border.NO_BORDER);
        headerIconChanging.setVerticalAlignment(VerticalAlignment.TOP);
        tablePredictiveInfoTypes.addCell(headerIconChanging);

        Cell headerChanging = new Cell();
        headerChanging.setPaddingTop(-3.0f);
        headerChanging.setPaddingLeft(1.0f);
        headerChanging.setBorder(Border.NO_BORDER);

        Text finishDate = new Text(Utils.getConvertDateToStr(changingTime, "dd.MM.yyyy"));
        finishDate.setFont(getFontMedium()).setFontSize(10f).setFontColor(Export.Colors.Black);
        Paragraph headerChangingDate = new Paragraph(finishDate).setTextAlignment(TextAlignment.LEFT);
        headerChangingDate.add(new Text(reportData.GLOB_TIME_FORMAT).setFont(getFont()).setFontSize(10f).setFontColor(Export.Colors.DarkGray));
        Text finishTime = new Text(Utils.getConvertDateToStr(changingTime, "HH:mm:ss"));
        finishTime.setFont(getFont()).setFontSize(10f).setFontColor(Export.Colors.DarkGray);
        headerChangingDate.add(finishTime);
        headerChangingDate.setMultipliedLeading(1.5f);

        headerChanging.add(headerChangingDate);
        tablePredictiveInfoTypes.addCell(headerChanging);

        // Second row begins; the first three cells carry no caption text, so the creation caption
        // falls in column four, under the creation date.
        Cell infoCellsHeaders = new Cell();
        infoCellsHeaders.setPaddingTop(-3.5f);
        infoCellsHeaders.setBorder(Border.NO_BORDER);
        tablePredictiveInfoTypes.addCell(infoCellsHeaders);

        infoCellsHeaders.add(new Paragraph(" "));
        tablePredictiveInfoTypes.addCell(infoCellsHeaders);

        Cell headerCreationInfoName = new Cell();
        headerCreationInfoName.setPaddingTop(-3.5f);
        headerCreationInfoName.setBorder(Border.NO_BORDER);

        tablePredictiveInfoTypes.addCell(new Cell().setBorder(Border.NO_BORDER));

        Paragraph headerCreationName = new Paragraph(reportData.GLOB_CREATION_TIME);

        headerCreationName.setFont(getFont());
        headerCreationName.setFontColor(Export.Colors.DarkGray27);
        headerCreationName.setTextAlignment(TextAlignment.LEFT);
        headerCreationName.setFontSize(10f);

        headerCreationInfoName.add(headerCreationName);
        tablePredictiveInfoTypes.addCell(headerCreationInfoName);

        Cell headerChangingInfoName = new Cell();
        headerChangingInfoName.setPaddingTop(-3.5f);
        headerChangingInfoName.setBorder(Border.NO_BORDER);
        // Blank cell in the red-dot column, so the changing caption lands in column six under the
        // changing date.
        tablePredictiveInfoTypes.addCell(new Cell().setBorder(Border.NO_BORDER));

        Paragraph headerChangingInfoNameParagraph = new Paragraph(reportData.GLOB_CHANGING_TIME);
        headerChangingInfoNameParagraph.setFont(getFont());
        headerChangingInfoNameParagraph.setFontColor(Export.Colors.DarkGray27);
        headerChangingInfoNameParagraph.setTextAlignment(TextAlignment.LEFT);
        headerChangingInfoNameParagraph.setFontSize(10f);

        headerChangingInfoName.add(headerChangingInfoNameParagraph);
        tablePredictiveInfoTypes.addCell(headerChangingInfoName);

        // Wraps the inner table in one cell with a 0.5-point light gray border on all four sides,
        // then places it in a full-width one-column table so it can be added like the other
        // blocks.
        Cell frameDate = new Cell();
        frameDate.add(tablePredictiveInfoTypes);
        frameDate.setPaddingTop(14.0f).setPaddingLeft(11.5f).setPaddingBottom(8.0f).setPaddingRight(14.0f);
        frameDate.setBorderBottom(new SolidBorder(Export.Colors.LightGray, 0.5f));
        frameDate.setBorderLeft(new SolidBorder(Export.Colors.LightGray, 0.5f));
        frameDate.setBorderTop(new SolidBorder(Export.Colors.LightGray, 0.5f));
        frameDate.setBorderRight(new SolidBorder(Export.Colors.LightGray, 0.5f));
        frameDate.setBackgroundColor(Export.Colors.Transparent);

        Table tableFrameDate = new Table(1);
        tableFrameDate.setWidth(UnitValue.createPercentValue(100));

        tableFrameDate.addCell(frameDate);

        return tableFrameDate;
    }

    /**
     * One statistic box: a 157-point wide single-column table with the icon-and-caption row above
     * the large number, then framed by addExternalBorderToTable. Its width is what
     * getFullStatisticTable uses for every box column.
     */
    private Table getStatisticTable(Paragraph nameIconStatistic, Paragraph numberStatistic, Color colorBorder) {
        Table tableStatistic = new Table(1);
        float sizePredictiveInfoTypeTable = 157f;
        tableStatistic.setWidth(sizePredictiveInfoTypeTable);

        Cell predictiveStatisticType = new Cell();
        predictiveStatisticType.add(nameIconStatistic);
        predictiveStatisticType.setBorder(Border.NO_BORDER);
        predictiveStatisticType.setPaddingTop(2.0f);
        predictiveStatisticType.setPaddingBottom(10.0f);
        predictiveStatisticType.setPaddingLeft(16.0f);
        tableStatistic.addCell(predictiveStatisticType);

        Cell numberPredictiveStatisticType = new Cell();
        numberPredictiveStatisticType.add(numberStatistic);
        numberPredictiveStatisticType.setBorder(Border.NO_BORDER);
        numberPredictiveStatisticType.setPaddingTop(-3.0f);
        numberPredictiveStatisticType.setPaddingLeft(18.0f);
        tableStatistic.addCell(numberPredictiveStatisticType);

        final float sizeBorder = 0.5f;
        return addExternalBorderToTable(tableStatistic, sizeBorder, colorBorder);
    }

    /**
     * Puts the table into a single cell bordered on all four sides with the given colour and
     * thickness, padded 8 above and 4 below, and returns it inside a new one-column table. For
     * statistic boxes the outer table ends up with the inner one's 157-point width.
     */
    private Table addExternalBorderToTable(Table table, float sizeBorder, Color colorBorder) {
        Cell statisticTableCell = new Cell();
        statisticTableCell.add(table);
        statisticTableCell.setPaddingLeft(-5.0f).setPaddingRight(0.0f);
        statisticTableCell.setPaddingBottom(4.0f).setPaddingTop(8.0f);

        statisticTableCell.setBorderBottom(new SolidBorder(colorBorder, sizeBorder));
        statisticTableCell.setBorderLeft(new SolidBorder(colorBorder, sizeBorder));
        statisticTableCell.setBorderTop(new SolidBorder(colorBorder, sizeBorder));
        statisticTableCell.setBorderRight(new SolidBorder(colorBorder, sizeBorder));
        statisticTableCell.setBackgroundColor(Export.Colors.Transparent);

        Table tableStatistic = new Table(1);
        if (table.getWidth() != UnitValue.createPercentValue(100))
            tableStatistic.setWidth(table.getWidth());
        else
            tableStatistic.setWidth(UnitValue.createPercentValue(100));

        tableStatistic.addCell(statisticTableCell);

        return tableStatistic;
    }

    /**
     * Lays statistic boxes side by side in one borderless row. All three present gives five
     * columns (box, 20-point gap, box, gap, box); the first two give three; the first alone gives
     * one. A null first argument returns null, and callers then add nothing. Box columns use the
     * first box's width, e.g. 157+20+157+20+157 = 511 points.
     */
    private Table getFullStatisticTable(Table tableZones, Table tableSnapshots, Table table) {
        int numColumns = 0;
        float[] arrayPoints = null;

        if (tableZones != null && tableSnapshots != null && table != null)
            numColumns = 5;
        else {
            if (tableZones != null && tableSnapshots != null)
                numColumns = 3;
            else {
                if (tableZones != null)
                    numColumns = 1;
            }
        }

        if (numColumns < 1)
            return null;

        float widthPropertyTable = tableZones.getWidth().getValue();

        float stepWidth = 20f;
        arrayPoints = new float[numColumns];
        for (int i = 0; i < numColumns; ++i)
            arrayPoints[i] = i % 2 == 0 ? widthPropertyTable : stepWidth;

        Table tableStatistic = new Table(arrayPoints);
        tableStatistic.setHorizontalAlignment(HorizontalAlignment.LEFT);

        // Even indices 0, 2 and 4 hold boxes; odd indices stay empty as gap cells.
        for (int i = 0; i < numColumns; ++i) {
            Cell statisticCell = new Cell();
            if (i == 0)
                statisticCell.add(tableZones);
            else {
                if (i == 2)
                    statisticCell.add(tableSnapshots);
                else {
                    if (i == 4)
                        statisticCell.add(table);
                }
            }

            statisticCell.setPadding(0f);
            statisticCell.setBorder(Border.NO_BORDER);

            tableStatistic.addCell(statisticCell);
        }

        return tableStatistic;
    }

    /**
     * Builds the general-info page and returns the page number it starts on, which createPdf
     * passes to the second contents pass. The page shows a title that is also the named
     * destination reportData.name, the project dates box and a row of zone, snapshot and router
     * totals. Below them is a table with one row per zone.
     */
    private int buildGeneralInfoPage(Document doc, ArrayList<HeaderText> listHeaderText) throws MalformedURLException {
        final int ltoginfox = 87;
        final int ltoginfoy = 28;
        final int btoginfox = 100;
        final int btoginfoy = 57;
        // Order is top, right, bottom, left: top 87, right 28, bottom 100, left 57.
        doc.setMargins(ltoginfox, ltoginfoy, btoginfox, btoginfoy);

        addNewPage(doc, doc.getPdfDocument());

        int totCountPages = doc.getPdfDocument().getNumberOfPages();

        ArrayList<StringTitle> listStringsTitle = new ArrayList<>(Collections.singleton(new StringTitle(reportData.name, reportData.name)));
        listHeaderText.add(new HeaderText(totCountPages, listStringsTitle));

        doc.add(new Paragraph("\n").setMultipliedLeading(-1.2f));

        final float sizeImage = 16f;
        Image imageRouters = new Image(imageDataRouters).scaleAbsolute(sizeImage, sizeImage);
        Image imageZone = new Image(imageDataZonePredictive).scaleAbsolute(sizeImage, sizeImage);
        Image imageSnapshot = new Image(imageDataSnapshotPredictive).scaleAbsolute(sizeImage, sizeImage);

        // add page title
        Paragraph paragraphTitle = new Paragraph().setTextAlignment(TextAlignment.LEFT).setMultipliedLeading(2.8f);
        paragraphTitle.add(new Text(reportData.GP_HEADER + " ").setFont(getFont()).setFontSize(20f).setFontColor(Export.Colors.DarkGray));
        paragraphTitle.add(new Text(reportData.name).setFont(getFontMedium()).setFontSize(20f).setFontColor(Export.Colors.Black));
        paragraphTitle.setDestination(reportData.name);
        doc.add(paragraphTitle);
        doc.add(new Paragraph("\n").setMultipliedLeading(-1));

        doc.add(getTableTimeInfo(doc, reportData.creationDateTime, reportData.changingDateTime));

        doc.add(new Paragraph("\n").setFixedLeading(12f));

        // table with statistics of zones, snapshots and routers
        Table[] statisticTableArray = new Table[3];

        Paragraph nameIconZoneStatistic = getIconAndNameStatistic(imageZone, reportData.GP_ZONES);
        Paragraph numberZoneStatistic = new Paragraph(new Text(Integer.toString(reportData.arrZone.size())).setFont(getFontMedium()).setFontSize(16f).setFontColor(Export.Colors.Black));
        statisticTableArray[0] = getStatisticTable(nameIconZoneStatistic, numberZoneStatistic, Export.Colors.LightGray);

        Paragraph nameIconSnapshotsStatistic = getIconAndNameStatistic(imageSnapshot, reportData.GP_SNAPSHOTS);

        // Totals across all zones: snapshots counted from each zone's list, routers summed from
        // each snapshot's getCountPointerRouter. For example, zones with 2 and 1 snapshots holding
        // 3, 1 and 2 routers give 3 snapshots and 6 routers.
        int numSnapshots = 0;
        int numRouters = 0;
        for (Zone zone: reportData.arrZone) {
            numSnapshots += zone.arrSnapshot.size();

            for (Snapshot snapshot: zone.arrSnapshot) {
                numRouters += snapshot.getCountPointerRouter();
            }
        }

        Paragraph numberSnapshotsStatistic = new Paragraph(new Text(Integer.toString(numSnapshots)).setFont(getFontMedium()).setFontSize(16f).setFontColor(Export.Colors.Black));
        statisticTableArray[1] = getStatisticTable(nameIconSnapshotsStatistic, numberSnapshotsStatistic, Export.Colors.LightGray);

        Paragraph nameRoutersStatistic = getIconAndNameStatistic(imageRouters, reportData.GP_ROUTERS);
        Paragraph numberRoutersStatistic = new Paragraph(new Text(Integer.toString(numRouters)).setFont(getFontMedium()).setFontSize(16f).setFontColor(Export.Colors.Black));
        statisticTableArray[2] = getStatisticTable(nameRoutersStatistic, numberRoutersStatistic, Export.Colors.LightGray);

        Table statisticTable = getFullStatisticTable(statisticTableArray[0], statisticTableArray[1], statisticTableArray[2]);
        if (statisticTable != null)
            doc.add(statisticTable);

        doc.add(new Paragraph("\n").setMultipliedLeading(0.7f));

        // Six columns with relative widths 46+110+102+102+82+68 = 510.
        ArrayList<ColumnTable> columnTableList = new ArrayList<>();
        columnTableList.add(new ColumnTable(reportData.GP_COL_ID, 46));
        columnTableList.add(new ColumnTable(reportData.GP_COL_NAME, 110));
        columnTableList.add(new ColumnTable(reportData.GP_COL_CREATION_TIME, 102));
        columnTableList.add(new ColumnTable(reportData.GP_COL_CHANGING_TIME, 102));
        columnTableList.add(new ColumnTable(reportData.GP_COL_SNAPSHOTS, 82));
        columnTableList.add(new ColumnTable(reportData.GP_COL_ROUTERS, 68));

        Table detailedTable = getDetailedTable(columnTableList);

        // Row numbers start at 1 and follow arrZone order, the order initData numbers zones in, so
        // the ID column matches the zone numbers used in titles and contents.
        Integer numZone = 0;
        for (Zone zone: reportData.arrZone) {
            ++numZone;
            // Exactly one cell per column for each zone, added in column order, keeps rows
            // aligned; the switch picks the content by 1-based column index.
            for (int i = 1; i <= columnTableList.size(); ++i) {
                Cell contentCellDetailedTable = new Cell();
                final float heightContentCellDetailedTable = 35.5f;

                contentCellDetailedTable.setMinHeight(heightContentCellDetailedTable);
                contentCellDetailedTable.setVerticalAlignment(VerticalAlignment.MIDDLE);
                contentCellDetailedTable.setBorderBottom(new SolidBorder(Export.Colors.LightGray, 0.5f));
                contentCellDetailedTable.setBorderTop(new SolidBorder(Export.Colors.Transparent, 0.0f));
                contentCellDetailedTable.setBorderRight(new SolidBorder(Export.Colors.Transparent, 0.0f));
                contentCellDetailedTable.setBorderLeft(new SolidBorder(Export.Colors.Transparent, 0.0f));

                Paragraph valueColumn = new Paragraph();
                valueColumn.setFont(getFontMedium()).setFontSize(9f).setFontColor(Export.Colors.DarkGray27).setMarginLeft(2.0f);

                switch (i) {
                    case 1:
                        valueColumn.add(Integer.toString(numZone));
                        valueColumn.setMarginLeft(6.0f);
                        break;
                    case 2:
                        valueColumn.add(zone.nameZone);
                        // The zone name links to the destination set on that zone's page and is
                        // shown in violet.
                        valueColumn.setAction(PdfAction.createGoTo(zone.nameZone));
                        valueColumn.setFontColor(Export.Colors.Violet);
                        break;
                    // Date columns hold two paragraphs. The dd.MM.yyyy date is added to the cell
                    // here; then valueColumn is replaced by a lighter paragraph with
                    // GLOB_TIME_FORMAT plus HH:mm:ss, trimmed of outer blanks. The shared add
                    // after the switch adds that second paragraph.
                    case 3:
                        valueColumn.setFontSize(8f);
                        valueColumn.setFontColor(Export.Colors.DarkGray27);
                        valueColumn.add(Utils.getConvertDateToStr(zone.getCreationTime(), "dd.MM.yyyy"));
                        contentCellDetailedTable.add(valueColumn);
                        valueColumn = new Paragraph();
                        valueColumn.setFont(getFont()).setFontSize(8f).setFontColor(Export.Colors.DarkGray).setMarginLeft(2.0f);
                        valueColumn.add((reportData.GLOB_TIME_FORMAT + Utils.getConvertDateToStr(zone.getCreationTime(), "HH:mm:ss")).trim());
                        break;
                    case 4:
                        valueColumn.setFontSize(8f);
                        valueColumn.setFontColor(Export.Colors.DarkGray27);
                        valueColumn.add(Utils.getConvertDateToStr(zone.getChangingTime(), "dd.MM.yyyy"));
                        contentCellDetailedTable.add(valueColumn);
                        valueColumn = new Paragraph();
                        valueColumn.setFont(getFont()).setFontSize(8f).setFontColor(Export.Colors.DarkGray).setMarginLeft(2.0f);
                        valueColumn.add((reportData.GLOB_TIME_FORMAT + Utils.getConvertDateToStr(zone.getChangingTime(), "HH:mm:ss")).trim());
                        break;
                    case 5:
                        valueColumn.setFont(getFontMedium());
                        valueColumn.add(Integer.toString(zone.arrSnapshot.size()));
                        valueColumn.setFontColor(Export.Colors.Black);
                        break;
                    case 6:
                        // Router total for this zone only, summed over its snapshots.
                        int numRoutersZone = 0;
                        for (Snapshot snapshot: zone.arrSnapshot) {
                            numRoutersZone += snapshot.getCountPointerRouter();
                        }
                        valueColumn.setFont(getFontMedium());
                        valueColumn.add(Integer.toString(numRoutersZone));
                        valueColumn.setFontColor(Export.Colors.Black);
                        break;
                }

                contentCellDetailedTable.add(valueColumn);

                detailedTable.addCell(contentCellDetailedTable);
            }
        }
        doc.add(detailedTable);
        return totCountPages;
    }

    /**
     * Builds one zone page and records its page number in the zone for the contents. It shows the
     * zone caption and name (also the named destination), the map size and the zone's dates box.
     * These are followed by a row with snapshot and router counts and a five-column table with one
     * row per snapshot.
     */
    private void buildZonePage(Document doc, ArrayList<HeaderText> listHeaderText, Zone zone) {
        final int ltoginfox = 70;
        final int ltoginfoy = 28;
        final int btoginfox = 100;
        final int btoginfoy = 57;
        // Order is top, right, bottom, left: top 70, right 28, bottom 100, left 57.
        doc.setMargins(ltoginfox, ltoginfoy, btoginfox, btoginfoy);

        addNewPage(doc, doc.getPdfDocument());

        final float sizeImage = 16f;
        Image imageZoneSize = new Image(imageDataZoneSize).scaleAbsolute(sizeImage, sizeImage);

        // After addNewPage the page count is this zone page's own number; it is stored for the
        // contents and keys the header entry.
        int totCountPages = doc.getPdfDocument().getNumberOfPages();
        zone.setNumPage(totCountPages);
        ArrayList<StringTitle> listStringsTitle = new ArrayList<>();
        listStringsTitle.add(new StringTitle(reportData.name, reportData.name));
        listStringsTitle.add(new StringTitle(zone.nameZone, zone.nameZone));
        listHeaderText.add(new HeaderText(totCountPages, listStringsTitle));

        doc.add(new Paragraph(" \n").setMultipliedLeading(0f));

        // add page title
        Paragraph paragraphTitle = new Paragraph().setTextAlignment(TextAlignment.LEFT).setMultipliedLeading(1.1f);
        paragraphTitle.add(new Text(zone.nameContentZone).setFont(getFont()).setFontSize(20f).setFontColor(Export.Colors.DarkGray));
        paragraphTitle.add(new Text(zone.nameZone).setFont(getFontMedium()).setFontSize(20f).setFontColor(Export.Colors.Black));
        paragraphTitle.setDestination(zone.nameZone);
        doc.add(paragraphTitle.setFont(getFontBold()).setFontSize(20f).setFontColor(Export.Colors.Black).setMultipliedLeading(3f));
        doc.add(new Paragraph("\n").setMultipliedLeading(-3));

        Paragraph nameIconMapSize = getIconAndNameStatistic(imageZoneSize, reportData.ZP_MAP_SIZE);

        Paragraph valueMapSize = new Paragraph();
        // Width and height are cast to int, which truncates, e.g. 12.7 by 8.3 prints "12 x 8 m".
        valueMapSize.add((int) zone.getWidth() + " x " + (int) zone.getHeight() + " m");
        valueMapSize.setFont(getFontMedium()).setFontSize(10f).setFontColor(Export.Colors.Black);

        doc.add(getTableProperty(nameIconMapSize, valueMapSize));

        doc.add(new Paragraph("\n").setMultipliedLeading(0.6f));

        doc.add(getTableTimeInfo(doc, zone.getCreationTime(), zone.getChangingTime()));

        doc.add(new Paragraph("\n").setFixedLeading(12f));

        Table[] statisticTableArray = new Table[2];
        Paragraph nameIconSnapshotsStatistic = getIconAndNameStatistic(imageSnapshotPredictive, reportData.GP_SNAPSHOTS);
        // а зоны тут не нужны
        int numSnapshots = zone.arrSnapshot.size();
        int numRouters = 0;
        for (Snapshot snapshot: zone.arrSnapshot) {
            numRouters += snapshot.getCountPointerRouter();
        }

        Paragraph numberSnapshotsStatistic = new Paragraph(new Text(Integer.toString(numSnapshots)).setFont(getFontMedium()).setFontSize(16f).setFontColor(Export.Colors.Black));
        statisticTableArray[0] = getStatisticTable(nameIconSnapshotsStatistic, numberSnapshotsStatistic, Export.Colors.LightGray);

        Paragraph nameRoutersStatistic = getIconAndNameStatistic(imageRouters, reportData.GP_ROUTERS);
        Paragraph numberRoutersStatistic = new Paragraph(new Text(Integer.toString(numRouters)).setFont(getFontMedium()).setFontSize(16f).setFontColor(Export.Colors.Black));
        statisticTableArray[1] = getStatisticTable(nameRoutersStatistic, numberRoutersStatistic, Export.Colors.LightGray);

        // Third argument null gives a three-column row: snapshots box, 20-point gap, routers box.
        Table statisticTable = getFullStatisticTable(statisticTableArray[0], statisticTableArray[1], null);
        if (statisticTable != null)
            doc.add(statisticTable);

        doc.add(new Paragraph("\n").setMultipliedLeading(1.0f));

        // Five columns with relative widths 52+148+118+118+74 = 510.
        ArrayList<ColumnTable> columnTableList = new ArrayList<>();
        columnTableList.add(new ColumnTable(reportData.ZP_COL_ID, 52));
        columnTableList.add(new ColumnTable(reportData.ZP_COL_NAME, 148));
        columnTableList.add(new ColumnTable(reportData.ZP_COL_CREATION_TIME, 118));
        columnTableList.add(new ColumnTable(reportData.ZP_COL_CHANGING_TIME, 118));
        columnTableList.add(new ColumnTable(reportData.ZP_COL_ROUTERS, 74));

        Table detailedTable = getDetailedTable(columnTableList);

        // Row numbers restart for each zone and follow arrSnapshot order, matching the snapshot
        // numbers initData assigned.
        Integer numSnapshot = 0;
        for (Snapshot snapshot: zone.arrSnapshot) {
            ++numSnapshot;

            for (int i = 1; i <= columnTableList.size(); ++i) {
                Cell contentCellDetailedTable = new Cell();
                final float heightContentCellDetailedTable = 35.5f;

                contentCellDetailedTable.setMinHeight(heightContentCellDetailedTable);
                contentCellDetailedTable.setVerticalAlignment(VerticalAlignment.MIDDLE);
                contentCellDetailedTable.setBorderBottom(new SolidBorder(Export.Colors.LightGray, 0.5f));
                contentCellDetailedTable.setBorderTop(new SolidBorder(Export.Colors.Transparent, 0.0f));
                contentCellDetailedTable.setBorderRight(new SolidBorder(Export.Colors.Transparent, 0.0f));
                contentCellDetailedTable.setBorderLeft(new SolidBorder(Export.Colors.Transparent, 0.0f));

                Paragraph valueColumn = new Paragraph();
                valueColumn.setFont(getFontMedium()).setFontSize(9f).setFontColor(Export.Colors.DarkGray27).setMarginLeft(2.0f);

                switch (i) {
                    case 1:
                        valueColumn.add(Integer.toString(numSnapshot));
                        valueColumn.setMarginLeft(6.0f);
                        break;
                    case 2:
                        valueColumn.add(snapshot.getName());
                        // The snapshot name links to the destination set on that snapshot's page.
                        valueColumn.setAction(PdfAction.createGoTo(snapshot.getName()));
                        valueColumn.setFontColor(Export.Colors.Violet);
                        break;
                    case 3:
                        valueColumn.setFontSize(8f);
                        valueColumn.setFontColor(Export.Colors.DarkGray27);
                        valueColumn.add(Utils.getConvertDateToStr(snapshot.getCreationTime(), "dd.MM.yyyy"));
                        contentCellDetailedTable.add(valueColumn);
                        valueColumn = new Paragraph();
                        valueColumn.setFont(getFont()).setFontSize(8f).setFontColor(Export.Colors.DarkGray).setMarginLeft(2.0f);
                        valueColumn.add((reportData.GLOB_TIME_FORMAT + Utils.getConvertDateToStr(snapshot.getCreationTime(), "HH:mm:ss")).trim());
                        break;
                    case 4:
                        valueColumn.setFontSize(8f);
                        valueColumn.setFontColor(Export.Colors.DarkGray27);
                        valueColumn.add(Utils.getConvertDateToStr(snapshot.getChangingTime(), "dd.MM.yyyy"));
                        contentCellDetailedTable.add(valueColumn);
                        valueColumn = new Paragraph();
                        valueColumn.setFont(getFont()).setFontSize(8f).setFontColor(Export.Colors.DarkGray).setMarginLeft(2.0f);
                        valueColumn.add((reportData.GLOB_TIME_FORMAT + Utils.getConvertDateToStr(snapshot.getChangingTime(), "HH:mm:ss")).trim());
                        break;
                    case 5:
                        // Router count of this snapshot; the font stays the medium one set above,
                        // only the colour changes.
                        valueColumn.add(Integer.toString(snapshot.getCountPointerRouter()));
                        valueColumn.setFontColor(Export.Colors.Black);
                        break;
                }

                contentCellDetailedTable.add(valueColumn);
                detailedTable.addCell(contentCellDetailedTable);
            }
        }
        doc.add(detailedTable);
    }

    /**
     * Builds the page that opens each snapshot, before its heatmaps, and stores its page number in
     * the snapshot for the contents. Its header entry lists project, zone and snapshot names. The
     * title uses the "zone.snapshot" string from initData and is the named destination
     * snapshot.getName().
     */
    private void buildSnapshotPage(Document doc, ArrayList<HeaderText> listHeaderText, Zone zone, Snapshot snapshot) {
        final int ltogsnapx = 87;
        final int ltogsnapy = 28;
        final int btogsnapx = 100;
        final int btogsnapy = 57;
        // Order is top, right, bottom, left: top 87, right 28, bottom 100, left 57.
        doc.setMargins(ltogsnapx, ltogsnapy, btogsnapx, btogsnapy);

        addNewPage(doc, doc.getPdfDocument());

        float sizeImage = 16f;
        Image imageSnapshotViz = new Image(imageDataSnapshotViz).scaleAbsolute(sizeImage, sizeImage);

        int totCountPages = doc.getPdfDocument().getNumberOfPages();
        snapshot.setNumberPage(totCountPages);
        ArrayList<StringTitle> listStringsTitle = new ArrayList<>();
        listStringsTitle.add(new StringTitle(reportData.name, reportData.name));
        listStringsTitle.add(new StringTitle(zone.nameZone, zone.nameZone));
        listStringsTitle.add(new StringTitle(snapshot.getName(), snapshot.getName()));
        listHeaderText.add(new HeaderText(totCountPages, listStringsTitle));

        doc.add(new Paragraph("\n").setMultipliedLeading(-1.6f));

        // add page title
        Paragraph paragraphTitle = new Paragraph().setTextAlignment(TextAlignment.LEFT).setMultipliedLeading(1.1f);
        paragraphTitle.add(new Text(reportData.CP_SNAPSHOT + snapshot.getRefPage() + ": ").setFont(getFont()).setFontSize(20f).setFontColor(Export.Colors.DarkGray));
        paragraphTitle.add(new Text(snapshot.getName()).setFont(getFontMedium()).setFontSize(20f).setFontColor(Export.Colors.Black));
        paragraphTitle.setDestination(snapshot.getName());
        doc.add(paragraphTitle.setFont(getFontBold()).setFontSize(20f).setFontColor(Export.Colors.Black).setMultipliedLeading(3f));
        doc.add(new Paragraph("\n").setMultipliedLeading(-3));

        Paragraph nameIconCountVisualizations = getIconAndNameStatistic(imageSnapshotViz, reportData.SP_VISUALIZATIONS);

        Paragraph valueCountVisualizations = new Paragraph();
        // Visualization count is the number of predictive data items times this snapshot's router
        // count, e.g. 3 items and 2 routers show 6.
        valueCountVisualizations.add(Integer.toString(reportData.arrayDataPredictive.size() * snapshot.getCountPointerRouter()));
        valueCountVisualizations.setFont(getFontMedium()).setFontSize(10f).setFontColor(Export.Colors.Black);

        doc.add(getTableProperty(nameIconCountVisualizations, valueCountVisualizations));

        doc.add(new Paragraph("\n").setMultipliedLeading(0.6f));

        doc.add(getTableTimeInfo(doc, snapshot.getCreationTime(), snapshot.getChangingTime()));

        doc.add(new Paragraph("\n").setFixedLeading(12f));

        // table statistic of routers on the snapshot
        Paragraph nameIRoutersStatistic = getIconAndNameStatistic(imageRouters, reportData.SP_ROUTERS);

        int numRouters = snapshot.getCountPointerRouter();
        Paragraph numberRoutersStatistic = new Paragraph(new Text(Integer.toString(numRouters)).setFont(getFontMedium()).setFontSize(16f).setFontColor(Export.Colors.Black));
        Table routersStatistic = getStatisticTable(nameIRoutersStatistic, numberRoutersStatistic, Export.Colors.LightGray);

        // Only the first argument is non-null, so the row holds just the routers box in one
        // column.
        Table statisticTable = getFullStatisticTable(routersStatistic, null, null);
        if (statisticTable != null)
            doc.add(statisticTable);

        doc.add(new Paragraph("\n").setMultipliedLeading(1.0f));
    }

    /**
     * Label for a heatmap page: "#", zone number, ".", snapshot number, ".", index, e.g. zone 1,
     * snapshot 2, index 0 gives "#1.2.0". Returns "" if either object is null.
     */
    private String getNumVisualization(Zone zone, Snapshot snapshot, int indexVis) {
        if (zone != null && snapshot != null) {
            return "#" + zone.getNumZone() + "." + snapshot.getNumSnapshot() + "." + indexVis;
        }

        return "";
    }

    /**
     * Runs the whole export and returns false when there is no writer or any exception escapes a
     * builder, true otherwise. Pages are added in a fixed order: title, reserved contents, general
     * info, then each zone and its snapshots. The contents are rebuilt last so they can show the
     * page numbers recorded on the way. The document and writer are closed in finally on both
     * outcomes.
     */
    @Override
    public boolean createPdf() {
        if (writerPdf == null)
            return false;

        Document document = null;

        try {
            PdfDocument pdfDoc = new PdfDocument(writerPdf);
            ArrayList<String> listPageName = new ArrayList<>();
            listPageName.add(reportData.heatmapProjectName);

            // init data
            initData();

            // Shared list of header entries; every page builder appends to it, and the EndPdfPage
            // handler is given this same list.
            ArrayList<HeaderText> listHeaderText = new ArrayList<>();
            pdfDoc.addEventHandler("EndPdfPage", new HeaderAndFooterHandler(listHeaderText));

            // A4 layout Document; each builder sets its own margins before adding its page.
            document = new Document(pdfDoc, new PageSize(PageSize.A4));

            // The title page's header entry is keyed to page 1 and carries TP_PREDICTIVE_HEADER
            // with an empty second string. It is flagged outside and holds the rules
            // buildTitlePage returned.
            if (reportData.reportOptions.isTitlePageIncluded) {
                ArrayList<Line> listLines = buildTitlePage(document, listHeaderText);
                final int noPage = 1;
                final boolean isOutside = true;

                listHeaderText.add(new HeaderText(noPage, new ArrayList<StringTitle>(
                        Collections.singleton(new StringTitle(reportData.TP_PREDICTIVE_HEADER, "")))
                        , isOutside, listLines));
            }

            // First contents pass reserves pages right after the title page, with 0 as the
            // general-info page number, since no page numbers are recorded yet.
            if (reportData.reportOptions.isTocPageIncluded) {
                buildContentPage(document, listHeaderText, 0);
            }

            int numberPageInfo = 0;
            // numberPageInfo stays 0 when the general-info page is off; the contents then have no
            // general-info row.
            if (reportData.reportOptions.isGeneralInfoIncluded) {
                numberPageInfo = buildGeneralInfoPage(document, listHeaderText);
            }

            for (Zone zone: reportData.arrZone) {
                buildZonePage(document, listHeaderText, zone);

                for (Snapshot snapshot: zone.arrSnapshot) {
                    buildSnapshotPage(document, listHeaderText, zone, snapshot);

                    // The index runs on across all predictive items of this snapshot, so each
                    // base, 2.4 GHz and 5 GHz page takes the next number; e.g. two items with both
                    // bands give #z.s.0 through #z.s.5.
                    int indexVis = 0;

                    for (PredictiveSimplePDFExport itemInPredictiveSimple: reportData.arrayDataPredictive) {
                        // The current item, the snapshot's routers and a fresh property list are
                        // written into the shared reportData before the heatmap calls, and
                        // overwritten for the next item.
                        reportData.dataPredictive = itemInPredictiveSimple;
                        reportData.routers = snapshot.getRouters();
                        reportData.properties = new ArrayList<>();

                        if (itemInPredictiveSimple != null) {
                            // Types 2, 3 and 4 get a single property, the minimum, with second
                            // argument 1. Other types get the minimum with 0 and the maximum with
                            // 1. Values are cast to int, which truncates toward zero, e.g. -67.8
                            // gives "-67 dBm".
                            if (itemInPredictiveSimple.type == 3.0F || itemInPredictiveSimple.type == 2.0F || itemInPredictiveSimple.type == 4.0F) {
                                reportData.properties.add(new Report.Property(itemInPredictiveSimple.minValueCaption, 1, (int) itemInPredictiveSimple.minValue + " dBm"));
                            } else {
                                reportData.properties.add(new Report.Property(itemInPredictiveSimple.minValueCaption, 0, (int) itemInPredictiveSimple.minValue + " dBm"));
                                reportData.properties.add(new Report.Property(itemInPredictiveSimple.maxValueCaption, 1, (int) itemInPredictiveSimple.maxValue + " dBm"));
                            }
                        }

                        // Post-increment: this page takes the current index and the next page the
                        // one after.
                        String numVisualization = getNumVisualization(zone, snapshot, indexVis++);

                        ArrayList<StringTitle> listStringTitles = new ArrayList<>();
                        listStringTitles.add(new StringTitle(reportData.name, reportData.name));
                        listStringTitles.add(new StringTitle(zone.nameZone, zone.nameZone));
                        listStringTitles.add(new StringTitle(snapshot.getName(), snapshot.getName()));
                        // The last title pairs the item name with the numbered label, e.g.
                        // "#1.2.0" followed by the name.
                        listStringTitles.add(new StringTitle(reportData.dataPredictive.name, numVisualization + reportData.dataPredictive.name));

                        buildHeatmapPage(document, reportData.dataPredictive.name, numVisualization, listHeaderText, listStringTitles);

                        buildTableRouters(document);

                        // An extra 2.4 GHz page is built when any router of the snapshot has band
                        // 0 present and checked; findAny only tests whether such a router exists.
                        Router routerOver24 = snapshot.getRouters().stream().filter(router -> (router.getBands()[0] != null && router.getBands()[0].isChecked())).findAny().orElse(null);
                        // 2.4
                        if (routerOver24 != null) {
                            numVisualization = getNumVisualization(zone, snapshot, indexVis++);
                            // Replaces the last title entry so the band page's header shows the
                            // band-suffixed name and its own number instead of the base one.
                            listStringTitles.remove(listStringTitles.size() - 1);
                            listStringTitles.add(new StringTitle(reportData.dataPredictive.name + " (2.4 GHz)", numVisualization + reportData.dataPredictive.name + " (2.4 GHz)"));

                            buildHeatmapPage(document, reportData.dataPredictive.name + " (2.4 GHz)", numVisualization, listHeaderText, listStringTitles);
                            buildTableRouters(document, 0);
                        }

                        // Same check for band index 1, giving a 5 GHz page; it again replaces the
                        // last title entry, whether that is the base or the 2.4 GHz one.
                        Router routerOver5 = snapshot.getRouters().stream().filter(router -> (router.getBands()[1] != null && router.getBands()[1].isChecked())).findAny().orElse(null);
                        // 5
                        if (routerOver5 != null) {
                            final String numVisualization3 = getNumVisualization(zone, snapshot, indexVis++);
                            listStringTitles.remove(listStringTitles.size() - 1);
                            listStringTitles.add(new StringTitle( reportData.dataPredictive.name + " (5 GHz)", numVisualization3 + reportData.dataPredictive.name + " (5 GHz)"));

                            buildHeatmapPage(document, reportData.dataPredictive.name + " (5 GHz)", numVisualization3, listHeaderText, listStringTitles);
                            buildTableRouters(document, 1);
                        }
                    }
                }
            }

            // Second contents pass: page numbers are now recorded, and nextBuild moves the rebuilt
            // pages into the reserved slots.
            if (reportData.reportOptions.isTocPageIncluded) {
                buildContentPage(document, listHeaderText, numberPageInfo, true);
            }
        } catch (Exception e) {
            // A failure in any builder, including image loading, is logged and reported as false;
            // the document is still closed in finally.
            Log.e(TAG, e.getMessage(), e);

            return false;
        } finally {
            // Closing the Document finishes the PDF; it is null only if the failure came before
            // the Document was constructed.
            if (document != null)
                document.close();

            try {
                // The writer is closed as well; an IOException here is printed and does not change
                // the return value.
                writerPdf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Column name and width pair for getDetailedTable; the widths act as relative proportions
     * because those tables are set to full width.
     */
    private class ColumnTable {
        private String name;
        private final float width;

        private ColumnTable(String name, float width) {
            this.name = name;
            this.width = width;
        }

        public String getName() {
            return name;
        }

        public float getWidth() {
            return width;
        }
    }
}
