com.aliyun.pts.gui.PtsCommand
