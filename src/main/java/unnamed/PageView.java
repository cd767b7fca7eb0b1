/*
 * Stand-in for the browser's renderer, which is not part of this program: a plain MIDP form that
 * shows a built page as its title, its text and its links, one item each. It also prints the page
 * to standard output, so a run without a window shows what was loaded.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class PageView extends Form {
    public PageView(DownloadTask task) {
        super(StringUtils.nonNull(task.title));
        StringBuffer printed = new StringBuffer("page: ").append(StringUtils.nonNull(task.title)).append('\n');
        for (int i = 0; task.content != null && i < task.content.size(); i++) {
            Object item = task.content.elementAt(i);
            if (item == DownloadTask.BREAK) {
                this.append("\n");
                printed.append('\n');
            } else if (item instanceof String[]) {
                String[] link = (String[]) item;
                this.append(new StringItem(null, link[1], Item.HYPERLINK));
                printed.append('[').append(link[1]).append("] -> ").append(link[0]);
            } else {
                this.append((String) item);
                printed.append(item);
            }
        }
        System.out.println(printed);
    }
}
