/*
 * Plain holder that EvbeFenImg fills with the encoded image and the DiskInfo size, used and free
 * figures; until set, img is null and the figures are 0.
 */
package evbefen;

public class EvbeFenImgInfo {
  private byte[]  img=null;
  private float   DiskSizeM=0;
  private float   DiskUsedM=0;
  private float   DiskFreeM=0;

  public EvbeFenImgInfo() {
  }

  public float getDiskFree() {
    return DiskFreeM;
  }

  public void setDiskFree(float diskFree) {
    DiskFreeM = diskFree;
  }

  public float getDiskSize() {
    return DiskSizeM;
  }

  public void setDiskSize(float diskSize) {
    DiskSizeM = diskSize;
  }

  public float getDiskUsed() {
    return DiskUsedM;
  }

  public void setDiskUsed(float diskUsed) {
    DiskUsedM = diskUsed;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getImg() {
    return img;
  }

  public void setImg(byte[] img) {
    this.img = img;
  }
}
