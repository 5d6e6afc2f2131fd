/*
 * Serializable holder for one image's id, path, thumbnail path and selection flag, so lists of it
 * can pass through Intent extras.
 */
package com.torvotro.medicineAssistant.activity.community;

import java.io.Serializable;

/**
 * 传递图片
 * 
 *
 */
public class ImageItem implements Serializable {
  //图片的id
  public String imageId;
  //图片的路径
  public String imagePath;
  //缩略图的路径
  public String thumbnailPath;
  //是否被选择
  public boolean isSelected = false;

private static final long serialVersionUID = -9156803317185041942L;
}
