/*
 * Integration tests for exports. They cover single Word results, zips of results per union and for
 * all unions, attachment zips fetched from the FTP home, and saved export sets with their
 * per-union report zips. Each test instance builds its own union, two signed-in reviewers in it
 * and one indicator for a random year, so counts involve only fresh rows. Downloaded Word files
 * are read back as plain text, and zips are unpacked into a name-sorted map before assertions.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.*;

import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.wakershome.model.review.CommentBz;
import io.v.nutz.wakershome.model.review.CommentExport;
import io.v.nutz.wakershome.model.review.CommentPeo;
import io.v.nutz.wakershome.model.review.CommentZb;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

class ExportTest extends AppTest {
    /**
     * Handler path prefixes; each test appends the handler name.
     */
    static final String STAT = "/platform/wakeshome/review/statistics/", EXPORT = "/platform/unionComment/exportZp/";
    /**
     * JUnit creates a new instance per test method by default, so these fields are rebuilt for
     * every test.
     */
    final Client admin = admin();
    /**
     * A random five-digit year, so indicator lookups by year are unlikely to meet other tests'
     * indicators.
     */
    final int year = R.random(10000, 99999);
    final String union = union(), unionName = dao.fetch(Sys_union.class, union).getUnionname();
    /**
     * Both reviewers belong to this union and have no roles or permissions; only admin calls the
     * export handlers.
     */
    final Client reviewer = signIn("", "", union), other = signIn("", "", union);
    /**
     * reviewMode and commentTarget are 0, and the indicator is limited to this union.
     */
    final CommentZb zb = zb(year, 0, 0, union);

    /**
     * Plain text of a .docx, table cells included and separated by tabs, for contains checks.
     */
    static String text(byte[] docx) throws Exception {
        try (XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(docx)))) {
            return extractor.getText();
        }
    }

    /** 压缩包中的文件, 以名称排序 */
    static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        // TreeMap sorts entry names, so tests can compare key lists regardless of zip order.
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                if (!entry.isDirectory())
                    files.put(entry.getName(), in.readAllBytes());
        }
        return files;
    }

    @Test
    void wordResultShowsTheReviewAndTheStandards() throws Exception {
        // The standard is tied to the indicator only by zb_id, which is all getBzByZbId queries.
        CommentBz bz = new CommentBz();
        bz.setZb_id(zb.getId());
        bz.setInspection("制度健全");
        dao.insert(bz);
        CommentPeo peo = peo(zb.getId(), reviewer, "非常满意");
        // exportByPeoId answers with the Word bytes themselves, which text parses.
        String text = text(admin.post(STAT + "exportByPeoId", "peoId", peo.getId()).body());
        // Each expected value doubles as the failure message, naming whichever one is missing.
        for (String shown : List.of(unionName, reviewer.user.getUsername(), zb.getAssessment(), "非常满意", "制度健全"))
            assertTrue(text.contains(shown), shown);
        // With one review in the union, the single download by indicator and union yields the same
        // text as the export by review id.
        assertEquals(text, text(admin.post(STAT + "doDownLoadSingleByUnionId", "zbId", zb.getId(), "unionId", union).body()));
    }

    @Test
    void zipsHoldTheWordResultOfEachReview() throws Exception {
        // Two reviews from the test's union, and below a third from a reviewer in a new union, all
        // on the same indicator.
        peo(zb.getId(), reviewer, "满意");
        peo(zb.getId(), other, "一般");
        peo(zb.getId(), signIn("", "", union()), "良好");
        Map<String, byte[]> ofUnion = unzip(admin.post(STAT + "doDownLoadZipByUnionId", "zbId", zb.getId(), "unionId", union).body());
        // One document per review of the asked union: 2, not 3.
        assertEquals(2, ofUnion.size());
        // Only the first entry by name is checked, and it must name the union.
        assertTrue(text(ofUnion.values().iterator().next()).contains(unionName));
        // The all-unions zip holds every review of the indicator: 3 documents across two unions.
        assertEquals(3, unzip(admin.post(STAT + "exportAllUnions", "zbId", zb.getId()).body()).size());
    }

    @Test
    void attachmentsAreZippedFromTheFtpServer() throws Exception {
        // Only withFiles gets attachments; without keeps files null.
        CommentPeo withFiles = peo(zb.getId(), reviewer, "满意"), without = peo(zb.getId(), other, "满意");
        List<Sys_file> files = new ArrayList<>();
        for (String name : List.of("a.txt", "b.txt")) {
            Sys_file file = new Sys_file();
            file.setFilename(name);
            // Paths are relative to the FTP home, so /<review id>/a.txt maps to the file written
            // at target/ftp/<review id>/a.txt just below.
            file.setFilepath("/" + withFiles.getId() + "/" + name);
            Files.createDirectories(ftpHome.toPath().resolve(withFiles.getId()));
            Files.writeString(ftpHome.toPath().resolve(withFiles.getId() + "/" + name), "内容" + name);
            files.add(file);
        }
        withFiles.setFiles(files);
        dao.update(withFiles);
        // validateHasFiles answers code 0 for a review with attachments and 1 for one without.
        assertEquals(0, admin.json(STAT + "validateHasFiles", "peoId", withFiles.getId()).getInt("code"));
        assertEquals(1, admin.json(STAT + "validateHasFiles", "peoId", without.getId()).getInt("code"));
        Map<String, byte[]> ofPeo = unzip(admin.post(STAT + "exportFilesByPeoId", "peoId", withFiles.getId()).body());
        // The per-review zip puts each file at its root under its filename.
        assertEquals(List.of("a.txt", "b.txt"), List.copyOf(ofPeo.keySet()));
        assertEquals("内容b.txt", new String(ofPeo.get("b.txt")));
        Map<String, byte[]> ofUnion = unzip(admin.post(STAT + "exportFilesByUnionId", "zbId", zb.getId(), "unionId", union).body());
        assertEquals(2, ofUnion.size());
        // The union zip nests each review's files in a folder named unionName(userName). The
        // single review with files therefore gives two entries.
        assertEquals("内容a.txt", new String(ofUnion.get(unionName + "(" + reviewer.user.getUsername() + ")/a.txt")));
    }

    @Test
    void exportSetsAreKept() {
        // A random name lets the row be found after the handler saves it.
        String name = "报告" + R.UU32();
        // doAddExport takes the whole set as a JSON string in the export parameter; without an id,
        // it creates a row.
        admin.json(EXPORT + "doAddExport", "export", Json.toJson(NutMap.NEW().setv("name", name).setv("zbIds", List.of(zb.getId()))));
        String id = dao.fetch(CommentExport.class, Cnd.where("name", "=", name)).getId();
        // The new set is expected under the current year, not the indicator's random year. A
        // pageSize of 1000 keeps it on the first page.
        assertTrue(ids(rows(admin.json(EXPORT + "pageData", "annual", "" + Year.now(), "pageSize", "1000"))).contains(id));
        // getZbData lists indicators of one year; the random year leaves only this indicator.
        assertEquals(List.of(zb.getId()), ids(admin.json(EXPORT + "getZbData", "annual", "" + year).getList("data", NutMap.class)));
        // Posting with an id updates that set, and only the name is sent.
        admin.json(EXPORT + "doAddExport", "export", Json.toJson(NutMap.NEW().setv("id", id).setv("name", name + "改")));
        // findOne returns the set plus the indicators behind its zbIds. zbList still holds the
        // indicator here, so the name-only update kept zbIds.
        NutMap found = admin.json(EXPORT + "findOne", "id", id).getAs("data", NutMap.class);
        assertEquals(name + "改", found.getAs("export", NutMap.class).getString("name"));
        assertEquals(zb.getId(), found.getList("zbList", NutMap.class).get(0).getString("id"));
        admin.json(EXPORT + "doDelete", "id", id);
        // doDelete removes the row itself.
        assertNull(dao.fetch(CommentExport.class, id));
    }

    @Test
    void reportOfEachUnionCountsItsReviews() throws Exception {
        peo(zb.getId(), reviewer, "满意");
        peo(zb.getId(), other, "基本满意");
        // Inserted straight through the Dao with no name, so doExport works from the stored zbIds
        // alone.
        CommentExport export = new CommentExport();
        export.setZbIds(List.of(zb.getId()));
        dao.insert(export);
        Map<String, byte[]> reports = unzip(admin.post(EXPORT + "doExport", "id", export.getId()).body());
        // One report per union with reviews, named after the union followed by a fixed title and
        // .docx.
        assertEquals(List.of(unionName + "基层工会会员评家民主测评结果报告表.docx"), List.copyOf(reports.keySet()));
        String text = text(reports.values().iterator().next());
        // The union has two users, both saved with member 1, and two reviews, so both figures read
        // 2.
        assertTrue(text.contains("职工人数：2　会员人数：2"), text);
        // Extracted table cells are tab-separated. With the results 满意 and 基本满意, this row reads 1,
        // 1 and 0.
        assertTrue(text.contains("工会工作及职工之家建设情况测评\t1\t1\t0"), text);
    }
}
