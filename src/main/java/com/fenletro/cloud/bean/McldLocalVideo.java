/*
 * Plain data holder for one downloaded video. isBoxVideo is a Boolean object, so it can be null as
 * well as true or false.
 */
package com.fenletro.cloud.bean;

/**
 * A downloaded video: its device, duration and date (ms), and the file names of the video and its
 * picture.
 */
public class McldLocalVideo {
	public String serialNumber;
	public String duration;
	public String date;
	public String videoAddress;
	public String picAddress;
	public Boolean isBoxVideo;
}
