/*
 * Lists files and directories for picking, and tracks picked files by absolute path in a set that
 * survives row recycling and re-sorting. Directory rows show a count of non-hidden children and no
 * selection mark. File rows show a type icon, size, modified date and a selection mark whose click
 * calls togglePositionSelected. That method rejects empty files and files over MAX_FILE_LENGTH,
 * enforces limitCount only when adding, notifies the optional FileSelectListener and redraws.
 * getSelectedFilePaths returns a copy of the picked paths, in the hash set's iteration order.
 */
package cn.velvirio.sc_uni_app.view.common.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.DateUtils;
import velvirio.cn.message.utils.FileUtils;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class FileSelectListAdapter extends CommonListViewAdapter<File, FileSelectListAdapter.ViewHolder> {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. The product is computed in int and fits before it is
     * widened to long.
     */
    public static final long MAX_FILE_LENGTH = 50 * 1024 * 1024;

    private FileSelectListener fileSelectListener;

    /**
     * Keyed by absolute path rather than position, so a selection stays with its file when sorting
     * shifts positions.
     */
    private HashSet<String> selectedFilePaths = new HashSet<>();

    /**
     * The most files that may be selected at once. A value of 0 blocks every selection.
     */
    private int limitCount;

    public FileSelectListAdapter(@NonNull Context context, List<File> items, int limitCount) {
        super(context, R.layout.item_list_file_select, items);
        this.limitCount = limitCount;
    }

    /**
     * 切换文件选择状态
     *
     * @param position 目标文件位置
     */
    public void togglePositionSelected(int position) {
        File target = getItem(position);

        // File.length() is 0 for an empty file and also for a path that does not exist, and both
        // are rejected here.
        if (target.length() == 0) {
            ToastUtil.showToast(context, R.string.file_select_toast_length_empty);
            return;
        }

        if (target.length() > MAX_FILE_LENGTH) {
            ToastUtil.showToast(context, R.string.file_select_video_out_of_limit);
            return;
        }

        String targetPath = target.getAbsolutePath();

        // Deselecting is always allowed. The limit is checked only when adding: with limitCount 3
        // and three selected, a fourth is refused with a toast, but removing one still works.
        if (selectedFilePaths.contains(targetPath)) {
            selectedFilePaths.remove(targetPath);
        } else {
            if (selectedFilePaths.size() >= this.limitCount) {
                ToastUtil.showToast(context, context.getString(R.string.file_select_toast_limit, this.limitCount));
                return;
            }
            selectedFilePaths.add(targetPath);
        }

        // Reached only when the set actually changed, so rejected toggles never notify the
        // listener.
        if (this.fileSelectListener != null) {
            this.fileSelectListener.onToggleSelectFile();
        }

        // Redraws so that rebound rows pick up the new selected state.
        notifyDataSetChanged();
    }

    public List<String> getSelectedFilePaths() {
        return new ArrayList<>(selectedFilePaths);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    @Override
    protected void bindView(Context context, ViewHolder holder, final int position, File item) {
        if (item.isDirectory()) {
            // Hidden explicitly because rows are recycled; the file branch makes these views
            // visible again.
            holder.imgvSelected.setVisibility(View.GONE);
            holder.vDivider.setVisibility(View.GONE);
            holder.imgvFileType.setImageResource(R.drawable.icon_file_type_directory);
            holder.tvFileName.setText(item.getName());
            // listFiles returns null for a directory that cannot be read, and that case is shown
            // as 0 children.
            File[] children = item.listFiles(new HiddenFilter());
            holder.tvFileLength.setText(context.getString(R.string.file_select_dir_children_count, children == null ? 0 : children.length));
            // Clears any date left on a recycled row that last showed a file.
            holder.tvFileLastModified.setText("");
        } else {
            holder.imgvSelected.setVisibility(View.VISIBLE);
            holder.vDivider.setVisibility(View.VISIBLE);
            holder.imgvFileType.setImageResource(this.convertFileName(item.getName()));
            holder.tvFileName.setText(item.getName());
            holder.tvFileLength.setText(FileUtils.getFileSize(item));
            holder.tvFileLastModified.setText(DateUtils.convertDateString(new Date(item.lastModified())));

            holder.imgvSelected.setSelected(selectedFilePaths.contains(item.getAbsolutePath()));
            // A fresh listener is set on each bind so that a recycled view toggles the position it
            // now shows, not the one it was created for.
            holder.imgvSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileSelectListAdapter.this.togglePositionSelected(position);
                }
            });
        }
    }

    @DrawableRes
    private int convertFileName(String fileName) {
        if (FileUtils.isWordFile(fileName)) {
            return R.drawable.icon_file_type_word;
        } else if (FileUtils.isExcelFile(fileName)) {
            return R.drawable.icon_file_type_excel;
        } else if (FileUtils.isPptFile(fileName)) {
            return R.drawable.icon_file_type_ppt;
        } else if (FileUtils.isPdfFile(fileName)) {
            return R.drawable.icon_file_type_pdf;
        } else {
            return R.drawable.icon_file_type_unknown;
        }
    }

    /**
     * Looks up the row's child views once per inflated row, and bindView reuses them.
     */
    protected static class ViewHolder extends CommonListViewAdapter.CommonListViewHolder {

        private ImageView imgvFileType;
        private ImageView imgvSelected;
        private View vDivider;
        private TextView tvFileName;
        private TextView tvFileLastModified;
        private TextView tvFileLength;

        public ViewHolder(View convertView) {
            super(convertView);

            this.imgvFileType = (ImageView) convertView.findViewById(R.id.imgv_file_type);
            this.imgvSelected = (ImageView) convertView.findViewById(R.id.imgv_selected);
            this.vDivider = convertView.findViewById(R.id.divider);
            this.tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            this.tvFileLength = (TextView) convertView.findViewById(R.id.tv_file_length);
            this.tvFileLastModified = (TextView) convertView.findViewById(R.id.tv_file_last_modified);
        }
    }

    /**
     * 隐藏文件过滤器
     */
    private static class HiddenFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return !pathname.isHidden();
        }
    }

    public void setFileSelectListener(FileSelectListener fileSelectListener) {
        this.fileSelectListener = fileSelectListener;
    }

    public interface FileSelectListener {

        void onToggleSelectFile();

    }

}
