/*
 * Builds an xlsx workbook in memory from a list of user maps and stores it as a temporary file,
 * returning its download URL. The first row holds localized column titles; each map then becomes
 * one row whose cells are read by the fixed keys in KEYS. An empty list gives a sheet with only
 * the title row.
 */
package kd.bos.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;

/**
 * 导出已分配许可的用户到 xlsx，返回下载地址
 */
public class ExportAllUserHelper {

    /**
     * Cell order follows this array and must stay aligned with the titles array in execute, so
     * that column i under title i holds the value of KEYS[i].
     */
    private static final String[] KEYS = {"name", "number", "phone", "email", "groups"};

    private final String fileName;

    public ExportAllUserHelper(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param users LicenseServiceHelper.getCloudUserInfo() 的结果
     * @return 文件下载地址
     */
    public String execute(List<Map<String, String>> users) throws IOException {
        String[] titles = {
                ResManager.loadKDString("姓名", "ExportAllUserHelper_0", "bos-license-business"),
                ResManager.loadKDString("工号", "ExportAllUserHelper_1", "bos-license-business"),
                ResManager.loadKDString("手机号", "ExportAllUserHelper_2", "bos-license-business"),
                ResManager.loadKDString("邮箱", "ExportAllUserHelper_3", "bos-license-business"),
                ResManager.loadKDString("许可分组", "ExportAllUserHelper_4", "bos-license-business")};
        // Both the workbook and the byte stream are closed when the block exits, including when
        // writing or saving throws.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("用户许可分组", "ExportAllUserHelper_5", "bos-license-business"));
            Row head = sheet.createRow(0);
            for (int i = 0; i < titles.length; i++) {
                head.createCell(i).setCellValue(titles[i]);
            }
            // Row 0 is the title row, so data rows start at 1.
            int rowIndex = 1;
            for (Map<String, String> user : users) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < KEYS.length; i++) {
                    String value = user.get(KEYS[i]);
                    // A missing key or a null value gives an empty cell rather than an absent one,
                    // so every data row has all five cells.
                    row.createCell(i).setCellValue(value == null ? "" : value);
                }
            }
            workbook.write(os);
            byte[] data = os.toByteArray();
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The byte array is passed together with its exact length, and the stored file takes
            // the name given to the constructor.
            return tempFile.saveAsUrl(fileName, data, data.length);
        }
    }
}
