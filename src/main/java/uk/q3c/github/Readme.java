package uk.q3c.github;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import uk.q3c.gradle.ProjectRecord;

/**
 * <p/>
 * Generates and maintains the README.md file for a given project. Existing readmes are parsed into sections and
 * missing or parts that can be generated are written or re-written as needed.
 * <p/>
 * Callers should determine whether {@link #execute()} needs to be run.
 */
public class Readme {
    public static final String filename = "README.md";
    /**
     * Each template marks the project name with "?????", and replace() substitutes every
     * occurrence, so each place in a template gets the name.
     */
    private final String bintrayNotifyTemplate = "<a href='https://bintray.com/sampleuser/maven/?????/view?source=watch' alt='Get automatic notifications about new \"?????\" versions'><img src='https://www.bintray.com/docs/images/bintray_badge_color.png'></a>";
    private final String directDownloadTemplate = "[ ![Download](https://api.bintray.com/packages/sampleuser/maven/?????/images/download.svg) ](https://bintray.com/sampleuser/maven/?????/_latestVersion)";


    private final File file;
    private final ProjectRecord project;
    private List<String> content;
    private int parseLineCount;
    private LinkedHashMap<String, List<String>> sections;

    public Readme(ProjectRecord project) {
        super();
        this.project = project;
        this.file = new File(project.getDir(), filename);
    }

    public String getFilename() {
        return filename;
    }

    public Map<String, List<String>> getSections() {
        return sections;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    /**
     * Load file, parse into sections, then add any missing sections.
     * <p/>
     * Note: after reading the file from disk, it is held in memory until {@link #saveFile()} is called. This is to
     * allow multiple changes to be made by multiple calls to other method on this class
     *
     * @throws IOException
     */
    public void execute() throws IOException {
        // Order matters: parseHeadings replaces the sections map, so running it after
        // buildDownloadSection would drop the generated Download section. Content must then be
        // rebuilt before it is saved.
        loadFile();
        parseHeadings();
        buildDownloadSection();
        assembleContent();
        saveFile();
    }


    /**
     * Load the file into {@link #content}
     *
     * @throws IOException
     */
    public void loadFile() throws IOException {
        // A missing file yields empty content. Parsing then finds no sections, and assembleContent
        // writes placeholders for the project name and Download.
        if (file.exists()) {
            content = FileUtils.readLines(file);
        } else {
            content = new ArrayList<>();
        }
    }

    /**
     * Write the data held in {@link #content} to {@link #filename}, any existing file will be over-written
     *
     * @throws IOException
     */
    public void saveFile() throws IOException {
        FileUtils.writeLines(file, content);
    }


    /**
     * Splits content into sections keyed by lower-cased title text. extractSectionFrom leaves
     * parseLineCount on the next title line, or past the end. The decrement cancels the loop's
     * increment, so that title is parsed next instead of skipped. A repeated title replaces the
     * earlier section's lines but keeps its original position.
     */
    public void parseHeadings() {
        parseLineCount = 0;
        sections = new LinkedHashMap<>();
        while (parseLineCount < content.size()) {
            String line = content.get(parseLineCount);
            if (headingLevel(line) == 1) {
                extractSectionFrom(line);
                parseLineCount--;
            } else {
                // lines before the first title are kept, in a section of their own
                sections.computeIfAbsent("", k -> new ArrayList<>()).add(line);
            }
            parseLineCount++;
        }
    }

    /**
     * Returns 1 for a title (#), 2 for a sub section (##) and so on
     */
    public int headingLevel(String line) {
        if (line.isEmpty()) {
            return 0;
        }
        //must start with a #, otherwise no heading level
        if (line.charAt(0) != '#') {
            return 0;
        }
        int level = 0;
        for (level = 0; level < line.length(); level++) {
            if (line.charAt(level) != '#') {
                return level;
            }
        }
        return level;
    }

    /**
     * Given a line that starts a heading, extract the whole section into the {@link #sections} list
     *
     * @param line the line where a section heading was detected
     */
    private void extractSectionFrom(String line) {
        String heading = headingOf(line);
        List<String> body = new ArrayList<>();
        body.add(line);
        parseLineCount++;
        while (parseLineCount < content.size() && headingLevel(content.get(parseLineCount)) != 1) {
            body.add(content.get(parseLineCount));
            parseLineCount++;
        }

        // Keys are lower-cased so that assembleContent and buildDownloadSection find sections
        // whatever case the file uses.
        sections.put(heading.toLowerCase(), body);
    }

    /**
     * Strips leading '#' characters and surrounding space, so "## Read Me " gives "Read Me".
     */
    public String headingOf(String line) {
        int c = 0;
        while (c < line.length() && line.charAt(c) == '#') {
            c++;
        }
        return line.substring(c).trim();

    }

    /**
     * Creates or replaces the Download section in {@link #sections}.
     * <p>
     * This section is created entirely from scratch, so any hand editing of it is lost.
     */
    public void buildDownloadSection() {

        List<String> lines = new ArrayList<>();
        lines.add("#Download");
        lines.add(bintrayNotifyTemplate.replace("?????", project.getName()));

        lines.addAll(gradleDownload());
        lines.addAll(mavenDownload());
        lines.addAll(directDownload());

        // Allows use without parseHeadings, in which case Download is the only section.
        if (sections == null) {
            sections = new LinkedHashMap<>();
        }
        // Stored under "download", overwriting any section parsed with that title.
        sections.put("Download".toLowerCase(), lines);
    }

    public List<String> gradleDownload() {
        List<String> lines = new ArrayList<>();

        lines.add("##Gradle");
        lines.add("");
        lines.add("```");
        lines.add("repositories {");
        lines.add("\tjcenter()");
        lines.add("}");
        lines.add("```");
        lines.add("");
        lines.add("```");
        lines.add(gradleDownloadCall());
        lines.add("```");

        return lines;
    }

    public String gradleDownloadCall() {
        // Produces the quoted coordinate 'groupId:name:version' placed inside the Gradle code
        // block.
        return "'" + project.getGroupId() + ":" + project.getName() + ":" + project.finalVersion() + "'";
    }

    public List<String> mavenDownload() {
        List<String> lines = new ArrayList<>();

        lines.add("##Maven");
        lines.add("");
        lines.add("```");
        lines.add("<repository>");
        lines.add("\t<id>jcenter</id>");
        lines.add("\t<url>http://jcenter.bintray.com</url>");
        lines.add("</repository>");
        lines.add("");
        lines.add("```");
        lines.add("");
        lines.add("```");
        lines.add("<dependency>");
        lines.add("\t<groupId>" + project.getGroupId() + "</groupId>");
        lines.add("\t<artifactId>" + project.getName() + "</artifactId>");
        lines.add("\t<version>" + project.finalVersion() + "</version>");
        lines.add("</dependency>");
        lines.add("```");

        return lines;
    }

    /**
     * Direct Download from Bintray
     */
    public List<String> directDownload() {
        List<String> lines = new ArrayList<>();
        lines.add("##Direct");
        lines.add("");
        lines.add(directDownloadCall());

        lines.add("");
        return lines;
    }

    public String directDownloadCall() {
        return directDownloadTemplate.replace("?????", project.getName());
    }

    /**
     * Replaces {@link #content} with the processed and partial processed sections
     */
    public void assembleContent() {
        String[] sectionOrder = new String[]{
                project.getName(),
                "download"};

        // content is cleared in place, so it must already be set by loadFile or setContent.
        content.clear();
        if (sections.containsKey("")) {
            content.addAll(sections.remove(""));
        }
        for (String s : sectionOrder) {
            List<String> section = sections.get(s.toLowerCase());
            if (section == null) {
                section = new ArrayList<>();
                section.add("#" + s);
                section.add("");
            }
            content.addAll(section);
            sections.remove(s.toLowerCase());
        }
        for (String s : sections.keySet()) {
            content.addAll(sections.get(s));
        }
    }

    public File getFile() {
        return file;
    }
}
