/*
 * Plain holder for one album's name, its image list and a count that starts at 0.
 */
package com.torvotro.medicineAssistant.activity.community;

import java.util.List;

/**
 * 相册
 * 
 *
 */
public class ImageBucket {  
  public int count = 0;  
  public String bucketName;  
  public List<ImageItem> imageList;  
}
