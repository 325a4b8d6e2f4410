/*
 * Fills an Excel template from the classpath with report data fetched as JSON over REST, then
 * posts the finished workbook back to the same service. report picks the template and the filler
 * by reportId. Ids 1 and 2 go through excelReport1, which builds a numbered table followed by
 * nested queue, object and detail blocks. Ids 3 to 5 go through excelReport3, which fills
 * placeholders and one flat table. Both fillers decode their tables with parseTable and convert
 * amounts with cellMoneyVal. Rows are added by filling a template row in place and inserting
 * styled copies below it, so each filler expects the template's rows at their original indexes.
 */
package datamaster.dmViewer.reports;

import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.springframework.util.ResourceUtils;

/**
 * Holds no state; every method is static and works only on its arguments and the classpath
 * template.
 */
public class ReportsOracul {

    /**
     * Runs the whole export and returns nothing. Every failure, from a missing template to a
     * failed fetch or upload, is caught and only printed. An id outside 1 to 5 still uploads the
     * template unchanged, because neither filler runs for it.
     */
    public static void report(String url, long node, int reportId, String login, String pwd) {
        try {
            String templateName="classpath:report_oracul_1.xlsx";
            // Ids 1 and 2 share the first template. Any id of 3 or more gets the second template,
            // including ids that no filler handles.
            if(reportId>=3){
                templateName="classpath:report_oracul_3.xlsx";
            }
            File file = ResourceUtils.getFile(templateName);
            byte[] fileContent = Files.readAllBytes(file.toPath());
            // The same Basic credentials, the base64 of "login:pwd", are used both for the data
            // fetch inside the fillers and for the upload below.
            String auth="Basic "+ DMUtils.toBase64(DMUtils.toBytes(login+":"+pwd));
            if(reportId==1|| reportId==2)
                fileContent=excelReport1(fileContent, url, node, auth, reportId);
            else if(reportId==3|| reportId==4 || reportId==5)
                fileContent=excelReport3(fileContent, url, node, auth, reportId);
            // The node and the report id travel in the query string, and the body is the workbook
            // bytes. Only the first element of the response is printed.
            List<String> res = RestCaller.restCallBytes(url+"/excelReport?node="+node+"&id="+reportId, "POST", fileContent, auth);
            System.out.println("ReportsOracul.report: "+ res.get(0));
        } catch (Exception ex) {
            System.out.println("ReportsOracul.report error: "+ ex);
        }
    }

    /**
     * Fills the first sheet from top to bottom in a fixed order: the title, totals row 6, the
     * numbered table from row 7, then the queue, object and detail blocks, then the percentage
     * line. Each step finds its rows from how many rows the earlier steps inserted, so the steps
     * can't be reordered.
     */
    private static byte[] excelReport1(byte[] fileContent, String url, long node, String auth, int reportId) throws Exception {
        String json=RestCaller.restCallPublic(url+"/excelReportData?node="+node+"&id="+reportId, auth);
        JSONObject jo=new JSONObject(json);
        try (ByteArrayInputStream bas = new ByteArrayInputStream(fileContent); XSSFWorkbook wb = new XSSFWorkbook(bas)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            wb.setSheetName(0, "Приложение 1");
            String date1 = jo.optString("date1");
            String date2 = jo.optString("date2");
            String date3 = jo.optString("date3");
            Row titleRow =sheet.getRow(0);
            titleRow.getCell(2).setCellValue("По состоянию на: "+date1);
            titleRow.getCell(3).setCellValue("Отчетный период: "+date2+"-"+date3);
            Row sumRow = sheet.getRow(6);
            // Columns 3 to 18 of row 6 come from the keys sum3 to sum18. Each value is rounded to
            // hundredths and then divided by 1000, except in column 18. For example, "1234567,891"
            // becomes 123456789 hundredths and is written as 1234.56789, while column 18 would
            // show 1234567.89.
            for(int i=3; i<19; i++){
                String sVal = jo.optString("sum"+i).replace(',','.');
                // For report 2, columns 5 and 14 are always written blank, and every block below
                // repeats this rule.
                if(reportId==2 && (i==5 || i==14)){
                    sumRow.getCell(i).setCellValue("");
                    continue;
                }
                double dbl=DMUtils.parseDouble(sVal, 0);
                long res = Math.round(dbl*100);
                sumRow.getCell(i).setCellValue(i==18?(res/100.):(res/100000.));
            }
            String statTable1 = jo.optString("tbl1");
            List<List<String>> array = parseTable(statTable1);
            // Report 2 rows arrive two elements short. Empty strings inserted at indexes 4 and 13
            // keep the later values aligned: column j reads index j-1, so the placeholders fall
            // under the blanked columns 5 and 14.
            if(reportId==2){
                array=StreamDM.streamDM(array).mapList(lst->{
                    List<String> nl=new ArrayList<>(lst);
                    nl.add(4,"");
                    nl.add(13,"");
                    return nl;
                });
            }
            // With no rows, template row 7 is removed. removeRow empties that row without moving
            // the rows below it up.
            if(DMUtils.isEmpty(array)){
                sheet.removeRow(sheet.getRow(7));
            } else {
                // Orders rows by the dotted number in front of element 0, compared part by part as
                // integers, so "1.2" comes before "1.10". When one number is a prefix of the
                // other, the shorter one goes first, so "1" comes before "1.1".
                array.sort((o1,o2)->{
                    String nm1=DMUtils.isEmpty(o1)?"":o1.get(0);
                    String nm2=DMUtils.isEmpty(o2)?"":o2.get(0);
                    String num1 = splitNumTitle(nm1)[0];
                    String num2 = splitNumTitle(nm2)[0];
                    List<Integer> split1=StreamDM.streamDM(num1.split("[.]")).filter(DMUtils::isNotEmpty).mapList(DMUtils::parseInt);
                    List<Integer> split2=StreamDM.streamDM(num2.split("[.]")).filter(DMUtils::isNotEmpty).mapList(DMUtils::parseInt);
                    for(int i=0; i<split1.size(); i++){
                        if(split2.size()<=i) return 1;
                        int res = Integer.compare(split1.get(i), split2.get(i));
                        if(res!=0) return res;
                    }
                    if(split1.size()==split2.size()) return 0;
                    return -1; 
                });
                // Row 7 is both the first output row and the style template for the rest. Each
                // later row shifts everything from 7+i down by one and copies only the cell styles
                // of row 7, never its values. Because the shift starts below row 7, the template
                // itself never moves.
                for(int i=0; i<array.size(); i++){
                    Row newRow;
                    if(i==0){
                        newRow=sheet.getRow(7);
                    } else {
                        Row templateRow=sheet.getRow(7);
                        sheet.shiftRows(7+i, sheet.getLastRowNum(), 1);
                        newRow = sheet.createRow(7+i);
                         StreamDM.streamDM(templateRow.spliterator()).forEach(it->{
                             newRow.createCell(it.getColumnIndex()).setCellStyle(it.getCellStyle());
                         });
                    }
                    // Column 0 gets the number and column 2 the title, both split from element 0.
                    // Columns 3 to 17 read element j-1, and elements past the end of a short row
                    // are passed on as empty strings.
                    for(int j=2; j<18; j++){
                        if(j==2){
                            String str = DMUtils.isEmpty(array.get(i)) ? "" : array.get(i).get(0);
                            String[] nt = splitNumTitle(str);
                            newRow.getCell(0).setCellValue(nt[0]);
                            newRow.getCell(j).setCellValue(nt[1]);
                        } else {
                            String str=DMUtils.isEmpty(array.get(i)) || array.get(i).size()<=j-1 ? "" : array.get(i).get(j-1);
                            if(reportId==2 && (j==5 || j==14)){
                                newRow.getCell(j).setCellValue("");
                                continue;
                            }
                            newRow.getCell(j).setCellValue(cellMoneyVal(str, false));
                        }
                    }
                }
            }
            String statTable2 = jo.optString("tbl2");
            String statTable3 = jo.optString("tbl3");
            String allTable=jo.optString("tbl4");
            
            // The group blocks start right under the numbered table, because the table occupies
            // rows 7 to 7+size-1. An emptied row 7 stays in place, so then they start at row 8.
            int currentRow=7+Math.max(array.size(), 1);
            
            List<List<String>> allArray=parseTable(allTable);
            
            List<List<String>> statTable2Data=parseTable(statTable2);
            List<List<String>> statTable3Data=parseTable(statTable3);
            if(reportId==2){
                statTable2Data=StreamDM.streamDM(statTable2Data).mapList(lst->{
                    List<String> nl=new ArrayList<>(lst);
                    nl.add(4,"");
                    nl.add(13,"");
                    return nl;
                });
                statTable3Data=StreamDM.streamDM(statTable3Data).mapList(lst->{
                    List<String> nl=new ArrayList<>(lst);
                    nl.add(4,"");
                    nl.add(13,"");
                    return nl;
                });
                // Detail rows start with extra key fields, and column col reads index col+2. That
                // is why their placeholders go at indexes 7 and 16: they land under the blanked
                // columns 5 and 14.
                allArray=StreamDM.streamDM(allArray).mapList(lst->{
                    List<String> nl=new ArrayList<>(lst);
                    nl.add(7,"");
                    nl.add(16,"");
                    return nl;
                });
            }
            
            // groupMap groups detail rows first by element 0, the queue, and then by element 2,
            // the object. For each queue, order2 keeps one [element 1, element 2] pair per
            // distinct element 1, in first-seen order, and element 1 is the object's sort key. If
            // two rows share element 1 but differ in element 2, only the first object is listed,
            // and the rows of the second are never written.
            Map<String,List<String[]>> order2=new HashMap<>();
            Map<String,Map<String, List<List<String>>>> groupMap = new HashMap<>();
                        
            allArray.forEach(row->{
                String col0 = row.get(0);
                String col1 = row.get(1);
                String col2 = row.get(2);
                groupMap.computeIfAbsent(col0, k -> new HashMap<>());
                groupMap.get(col0).computeIfAbsent(col2, k -> new ArrayList<>());
                groupMap.get(col0).get(col2).add(row);
                order2.computeIfAbsent(col0, k -> new ArrayList<>());
                if(StreamDM.streamDM(order2.get(col0)).noneMatch(sa->col1.equals(sa[0]))){
                    order2.get(col0).add(new String[]{col1,col2});
                }
            });
            
            // Without any groups, the queue, object and detail template rows are all removed,
            // starting from the bottom. The emptied rows stay in place, so they are stepped over.
            if(groupMap.isEmpty()){
                sheet.removeRow(sheet.getRow(currentRow+2));
                sheet.removeRow(sheet.getRow(currentRow+1));
                sheet.removeRow(sheet.getRow(currentRow));
                currentRow+=3;
            } else {
                // Queues are written in the order that sortedList gives their names.
                List<String> order1=StreamDM.streamDM(groupMap.keySet()).sortedList();
                // Rows startQueueRowIndex, +1 and +2 stay the style templates for queue, object
                // and detail rows for the whole loop. The first row of each kind fills its
                // template in place. Every later row is inserted at currentRow, which always lies
                // below the templates, so they never move.
                int startQueueRowIndex=currentRow;
                for(int i=0; i<order1.size(); i++){
                    String queue=order1.get(i);
                    Row queueRow;
                    if(i==0){
                        queueRow=sheet.getRow(startQueueRowIndex);
                    } else {
                        Row templateRow=sheet.getRow(startQueueRowIndex);
                        sheet.shiftRows(currentRow, sheet.getLastRowNum(), 1);
                        queueRow = sheet.createRow(currentRow);
                        StreamDM.streamDM(templateRow.spliterator()).forEach(it->{
                             queueRow.createCell(it.getColumnIndex()).setCellStyle(it.getCellStyle());
                        });
                    }
                    queueRow.getCell(2).setCellValue(queue);
                    // Queue totals come from the first tbl2 row whose element 0 equals the queue
                    // name. When no row matches, every column gets an empty string.
                    List<String> queueData=StreamDM.streamDM(statTable2Data).filterFirst(lst->DMUtils.isNotEmpty(lst) && queue.equals(lst.get(0)));
                    for(int j=3; j<18; j++){
                        String str = !DMUtils.isEmpty(queueData) && queueData.size()>j-1 ? queueData.get(j-1) : "";
                        if(reportId==2 && (j==5 || j==14)){
                            queueRow.getCell(j).setCellValue("");
                            continue;
                        }
                        queueRow.getCell(j).setCellValue(cellMoneyVal(str, false));
                    }
                    currentRow++;
                    List<String[]> objectsToSort=order2.get(queue);
                    // Objects of a queue are sorted by their element 1 key and written under their
                    // element 2 name.
                    List<String> objects = StreamDM.streamDM(objectsToSort).sorted(sa->sa[0]).mapList(sa->sa[1]);
                    
                    for(int j=0; j<objects.size(); j++){
                        String object=objects.get(j);
                        Row objectRow;
                        if(i==0 && j==0){
                            objectRow=sheet.getRow(startQueueRowIndex+1);
                        } else {
                            Row templateRow=sheet.getRow(startQueueRowIndex+1);
                            sheet.shiftRows(currentRow, sheet.getLastRowNum(), 1);
                            objectRow = sheet.createRow(currentRow);
                            StreamDM.streamDM(templateRow.spliterator()).forEach(it->{
                                 objectRow.createCell(it.getColumnIndex()).setCellStyle(it.getCellStyle());
                            });
                        }
                        objectRow.getCell(2).setCellValue(object);
                        // Object totals match tbl3 on element 1, not element 0, and fill columns 3
                        // to 18. Column 18 is passed to cellMoneyVal unscaled, while the other
                        // columns are divided by 1000.
                        List<String> objectData=StreamDM.streamDM(statTable3Data).filterFirst(lst->DMUtils.isNotEmpty(lst) && object.equals(lst.get(1)));
                        for(int col=3; col<19; col++){
                            String str = !DMUtils.isEmpty(objectData) && objectData.size()>col-1 ? objectData.get(col-1) : "";
                            if(reportId==2 && (col==5 || col==14)){
                                objectRow.getCell(col).setCellValue("");
                                continue;
                            }
                            objectRow.getCell(col).setCellValue(cellMoneyVal(str, col==18));
                        }
                        currentRow++;
                        // Each detail row advances currentRow before its cells are written, so the
                        // next insert lands below it.
                        for(int k=0; k<groupMap.get(queue).get(object).size(); k++){
                            Row row;
                            if(i==0 && j==0 && k==0){
                                row=sheet.getRow(startQueueRowIndex+2);
                            } else {
                                Row templateRow=sheet.getRow(startQueueRowIndex+2);
                                sheet.shiftRows(currentRow, sheet.getLastRowNum(), 1);
                                row = sheet.createRow(currentRow);
                                StreamDM.streamDM(templateRow.spliterator()).forEach(it->{
                                    row.createCell(it.getColumnIndex()).setCellStyle(it.getCellStyle());
                                });
                            }
                            currentRow++;
                            List<String> rowData=groupMap.get(queue).get(object).get(k);
                            // Detail rows put element 3 in column 0 and element 4 in column 2.
                            // Column col reads element col+2, so column 3 shows element 5.
                            row.getCell(0).setCellValue(rowData.get(3));
                            row.getCell(2).setCellValue(rowData.get(4));
                            for(int col=3; col<18; col++){
                                String str = !DMUtils.isEmpty(rowData) && rowData.size()>col+2 ? rowData.get(col+2) : "";
                                if(reportId==2 && (col==5 || col==14)){
                                    row.getCell(col).setCellValue("");
                                    continue;
                                }
                                row.getCell(col).setCellValue(cellMoneyVal(str, false));
                            }
                        }
                    }
                }
            }
            
            String pData=jo.optString("procent1");
            // The percentage row sits six rows below the last written row, so its index depends on
            // how many rows all the blocks above inserted.
            Row pRow=sheet.getRow(currentRow+6);
            pRow.getCell(3).setCellValue(pData+"%");
            
            // The workbook is written to memory, and these bytes are what report uploads.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            wb.write(bos);
            return bos.toByteArray();
        }
    }

    /**
     * Fills the title placeholders and totals row 6 before inserting any data rows. Rows 6 and 7
     * are addressed by fixed index, and inserting rows at row 5 would move them down.
     */
    private static byte[] excelReport3(byte[] fileContent, String url, long node, String auth, int reportId) throws Exception {
        String json = RestCaller.restCallPublic(url + "/excelReportData?node=" + node + "&id=" + reportId, auth);
        JSONObject jo = new JSONObject(json);
        try (ByteArrayInputStream bas = new ByteArrayInputStream(fileContent); XSSFWorkbook wb = new XSSFWorkbook(bas)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            String attr1 = jo.optString("attr1");
            String attr2 = jo.optString("attr2");
            String attr3 = jo.optString("attr3");
            String attr4 = jo.optString("attr4");
            String total1 = jo.optString("total1");
            String total2 = jo.optString("total2");
            String total3 = jo.optString("total3");
            Row titleRow = sheet.getRow(0);
            String template = titleRow.getCell(0).getStringCellValue();
            // Braced placeholders are replaced literally in column 0 of row 0, and rows 1, 6 and 7
            // repeat a subset of the same replacements.
            titleRow.getCell(0).setCellValue(template.replace("{Идентификатор_корпус/объект}", attr1)
                    .replace("{Название проекта}", attr2)
                    .replace("{Отчетная дата}", attr3));
            titleRow = sheet.getRow(1);
            template = titleRow.getCell(0).getStringCellValue();
            titleRow.getCell(0).setCellValue(template.replace("{Идентификатор_корпус/объект}", attr1)
                    .replace("{Название проекта}", attr2));
            titleRow = sheet.getRow(6);
            template = titleRow.getCell(0).getStringCellValue();
            titleRow.getCell(0).setCellValue(template.replace("{Идентификатор_корпус/объект}", attr1));
            titleRow.getCell(2).setCellValue(attr4);
            // Column 4 holds total1 for every id. Each id then owns its own pair of total columns:
            // report 3 writes columns 7 and 8, report 4 writes 9 and 10, and report 5 writes 11
            // and 12. Columns 7 and 8 are blanked for every id except 3, and for 3 also when a
            // total is empty. Columns 9 to 12 are left as the template has them when their totals
            // are empty.
            if (DMUtils.isNotEmpty(total1)) {
                titleRow.getCell(4).setCellValue(cellMoneyVal(total1, true));
            } else {
                titleRow.getCell(4).setCellValue("");
            }
            if (reportId == 3 && DMUtils.isNotEmpty(total2)) {
                titleRow.getCell(7).setCellValue(cellMoneyVal(total2, true));
            } else {
                titleRow.getCell(7).setCellValue("");
            }
            if (reportId == 3 && DMUtils.isNotEmpty(total3)) {
                titleRow.getCell(8).setCellValue(cellMoneyVal(total3, true));
            } else {
                titleRow.getCell(8).setCellValue("");
            }
            if (reportId == 4 && DMUtils.isNotEmpty(total2)) {
                titleRow.getCell(9).setCellValue(cellMoneyVal(total2, true));
            }
            if (reportId == 4 && DMUtils.isNotEmpty(total3)) {
                titleRow.getCell(10).setCellValue(cellMoneyVal(total3, true));
            }
            if (reportId == 5 && DMUtils.isNotEmpty(total2)) {
                titleRow.getCell(11).setCellValue(cellMoneyVal(total2, true));
            }
            if (reportId == 5 && DMUtils.isNotEmpty(total3)) {
                titleRow.getCell(12).setCellValue(cellMoneyVal(total3, true));
            }

            titleRow = sheet.getRow(7);
            template = titleRow.getCell(0).getStringCellValue();
            titleRow.getCell(0).setCellValue(template.replace("{Идентификатор_корпус/объект}", attr1));

            String allTable = jo.optString("tbl");
            List<List<String>> array = parseTable(allTable);
            // Row 5 is the only data template row, and it is filled and copied the same way as row
            // 7 in excelReport1, with each shift starting at 5+i.
            if (DMUtils.isEmpty(array)) {
                sheet.removeRow(sheet.getRow(5));
            } else {
                for (int i = 0; i < array.size(); i++) {
                    Row newRow;
                    if (i == 0) {
                        newRow = sheet.getRow(5);
                    } else {
                        Row templateRow = sheet.getRow(5);
                        sheet.shiftRows(5 + i, sheet.getLastRowNum(), 1);
                        newRow = sheet.createRow(5 + i);
                        StreamDM.streamDM(templateRow.spliterator()).forEach(it -> {
                            newRow.createCell(it.getColumnIndex()).setCellStyle(it.getCellStyle());
                        });
                    }
                    // Columns 0 to 3 are copied as text from elements 0 to 3, and left blank when
                    // the row is too short.
                    String str = DMUtils.isEmpty(array.get(i)) ? "" : array.get(i).get(0);
                    newRow.getCell(0).setCellValue(str);
                    str = DMUtils.isEmpty(array.get(i)) || (array.get(i).size() < 2) ? "" : array.get(i).get(1);
                    newRow.getCell(1).setCellValue(str);
                    str = DMUtils.isEmpty(array.get(i)) || (array.get(i).size() < 3) ? "" : array.get(i).get(2);
                    newRow.getCell(2).setCellValue(str);
                    str = DMUtils.isEmpty(array.get(i)) || (array.get(i).size() < 4) ? "" : array.get(i).get(3);
                    newRow.getCell(3).setCellValue(str);

                    // The second-to-last element is a marker that chooses which of two adjacent
                    // elements feeds an amount column. For column 4, "бюджет" reads element 5 and
                    // "ДП" reads element 4. Any other marker, or an empty source element, leaves
                    // the cell blank.
                    String repVal = DMUtils.isEmpty(array.get(i)) && (array.get(i).size() <= 1) ? "" : array.get(i).get(array.get(i).size() - 2);
                    if ("бюджет".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(5))) {
                        newRow.getCell(4).setCellValue(cellMoneyVal(array.get(i).get(5), true));
                    } else if ("ДП".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(4))) {
                        newRow.getCell(4).setCellValue(cellMoneyVal(array.get(i).get(4), true));
                    } else {
                        newRow.getCell(4).setCellValue("");
                    }
                    // Report 3 writes columns 5 and 6 as text from elements 6 and 7. Its amount
                    // columns 7 and 8 come from the marker-chosen pairs 8/9 and 10/11, and every
                    // other id blanks columns 5 to 8.
                    if (reportId == 3) {
                        newRow.getCell(5).setCellValue(array.get(i).get(6));
                        newRow.getCell(6).setCellValue(array.get(i).get(7));
                        if ("бюджет".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(9))) {
                            newRow.getCell(7).setCellValue(cellMoneyVal(array.get(i).get(9), true));
                        } else if ("ДП".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(8))) {
                            newRow.getCell(7).setCellValue(cellMoneyVal(array.get(i).get(8), true));
                        } else {
                            newRow.getCell(7).setCellValue("");
                        }
                        if ("бюджет".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(11))) {
                            newRow.getCell(8).setCellValue(cellMoneyVal(array.get(i).get(11), true));
                        } else if ("ДП".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(10))) {
                            newRow.getCell(8).setCellValue(cellMoneyVal(array.get(i).get(10), true));
                        } else {
                            newRow.getCell(8).setCellValue("");
                        }
                    } else {
                        newRow.getCell(5).setCellValue("");
                        newRow.getCell(6).setCellValue("");
                        newRow.getCell(7).setCellValue("");
                        newRow.getCell(8).setCellValue("");
                    }
                    // Report 4 fills column 9 from element 8 whatever the marker says. It fills
                    // column 10 from the 9/10 pair chosen by the marker, and leaves column 10
                    // untouched when nothing matches.
                    if (reportId == 4) {
                        if (DMUtils.isNotEmpty(array.get(i).get(8))) {
                            newRow.getCell(9).setCellValue(cellMoneyVal(array.get(i).get(8), true));
                        }
                        if ("бюджет".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(10))) {
                            newRow.getCell(10).setCellValue(cellMoneyVal(array.get(i).get(10), true));
                        } else if ("ДП".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(9))) {
                            newRow.getCell(10).setCellValue(cellMoneyVal(array.get(i).get(9), true));
                        }
                    }
                    // Report 5 writes columns 11 and 12, and column 12 uses the same marker-chosen
                    // 9/10 pair as report 4.
                    if (reportId == 5) {
                        if (DMUtils.isNotEmpty(array.get(i).get(8))) {
                            newRow.getCell(11).setCellValue(cellMoneyVal(array.get(i).get(8), true));
                        }
                        if ("бюджет".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(10))) {
                            newRow.getCell(12).setCellValue(cellMoneyVal(array.get(i).get(10), true));
                        } else if ("ДП".equalsIgnoreCase(repVal) && DMUtils.isNotEmpty(array.get(i).get(9))) {
                            newRow.getCell(12).setCellValue(cellMoneyVal(array.get(i).get(9), true));
                        }
                    }
                
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            wb.write(bos);
            return bos.toByteArray();
        }
    }

    /**
     * Splits a string at its first letter, using Character.isLetter, so letters of any script
     * count. The part before the letter, trimmed and stripped of one trailing dot, is the number,
     * and the trimmed rest is the title. "3.1. Design" gives ["3.1", "Design"]. A string with no
     * letters, such as "12.5", gives ["", "12.5"].
     */
    private static String[] splitNumTitle(String str){
        int idx = StreamDM.intRange(0, str.length()).filterFirstInt(i->Character.isLetter(str.charAt(i)));
        if(idx==-1) return new String[]{"", str};
        String num = str.substring(0, idx).trim();
        if(num.endsWith(".")) num=num.substring(0, num.length()-1);
        return new String[]{num, str.substring(idx).trim()};
    }
    
    /**
     * Decodes base64 text into bytes and turns them into rows of strings with DMUtils.toDList. An
     * empty input or a null result both give a new empty ArrayList, so callers can sort, size and
     * iterate the result without checking for null.
     */
    private static List<List<String>> parseTable(String base64All) {
        List<List<String>> allArray;
        if(DMUtils.isNotEmpty(base64All)){
            byte[] bytes = DMUtils.fromBase64(base64All);
            allArray=DMUtils.toDList(String.class, bytes);
        } else {
            allArray=null;
        }
        if(allArray==null) allArray=new ArrayList<>();
        return allArray;
    }

    /**
     * Accepts decimal commas and rounds the value to hundredths. The result is returned as is when
     * isProcent is set, and divided by 1000 otherwise, which gives three more decimal places.
     */
    private static double cellMoneyVal(String str, boolean isProcent) {
        str=str.replace(',', '.');
        double dbl;
        // Exponents E7 to E11 are applied by parsing the mantissa and multiplying it by ten that
        // many times; any other form goes straight to parseDouble. For example, "1,5E8" gives
        // mantissa 1.5 and value 150000000, which is 15000000000 hundredths and is returned as
        // 150000.0.
        if(str.endsWith("E8") || str.endsWith("E7") || str.endsWith("E9") || str.endsWith("E10") || str.endsWith("E11")){
            int idxE=str.lastIndexOf("E");
            int idx=DMUtils.parseInt(str.substring(idxE+1));
            str=str.substring(0, idxE);
            dbl=DMUtils.parseDouble(str, 0);
            for(int k=0; k<idx; k++) dbl*=10;
        } else {
            dbl=DMUtils.parseDouble(str, 0);
        }
        long res = Math.round(dbl*100);
        return isProcent ? (res/100.) : (res/100000.);
    }
}
