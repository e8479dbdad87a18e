/*
 * Serializable record holding a cluster id, a segment id, start and end times and a flag.
 */
package com.fenletro.cloud.bean.mcld;

import java.io.Serializable;

public class mcld_cls_segs implements Serializable{
	public	int		cluster_id;
	public	int		seg_id;
	public	long	start_time;
	public	long	end_time;
	public	int		flag;
}
