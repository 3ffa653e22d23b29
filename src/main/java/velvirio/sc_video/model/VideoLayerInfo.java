/*
 * Holds one node of a tree, keyed by nodeId and parentid, with a device id, a name, location text
 * and two UI flags, selected and pushed. Gson can fill it from JSON. It also crosses Android
 * component boundaries as a Parcelable. writeToParcel and the Parcel constructor must list the
 * same twelve fields in the same order, or every later field is read from the wrong position.
 */
package velvirio.sc_video.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VideoLayerInfo implements Parcelable{

		/**
		 * Android uses CREATOR to rebuild instances from a Parcel; newArray only allocates the
		 * array, so every slot starts null.
		 */
		public static final Creator<VideoLayerInfo> CREATOR = new Creator<VideoLayerInfo>() {
			@Override
			public VideoLayerInfo createFromParcel(Parcel in) {
				return new VideoLayerInfo(in);
			}

			@Override
			public VideoLayerInfo[] newArray(int size) {
				return new VideoLayerInfo[size];
			}
		};

	    private long nodeId;
		private String dev_id;
	    private String name;
	    private String province;
	    /**
	     * Defaults to 1 for objects made with the no-argument constructor, which Gson also uses.
	     * The Parcel constructor and the full constructor overwrite it.
	     */
	    private int parental=1;
	    private long parentid;
	    private String dev_short_num;
	    private String district;
	    private String city;
	    /**
	     * Gson reads this field from either the JSON key address or ipaddress; when serialising it
	     * always writes address.
	     */
	    @SerializedName(value = "address",alternate = "ipaddress")
	    private String address;
	    private boolean isSelected =false;
	    private boolean isPushed = false;

	    public VideoLayerInfo() {
	    }

	    /**
	     * Reads the fields in exactly the order writeToParcel writes them. The two flags come back
	     * as bytes, and any non-zero byte means true.
	     */
	    protected VideoLayerInfo(Parcel in) {
	        nodeId = in.readLong();
	        dev_id = in.readString();
	        name = in.readString();
	        province = in.readString();
	        parental = in.readInt();
	        parentid = in.readLong();
	        dev_short_num = in.readString();
	        district = in.readString();
	        city = in.readString();
	        address = in.readString();
	        isSelected = in.readByte() != 0;
	        isPushed = in.readByte() != 0;
	    }

	    // Alias of nodeId
	    public Long getId() {
	        return this.nodeId;
	    }

	    /**
	     * The value is unboxed into the primitive nodeId, so passing null throws
	     * NullPointerException.
	     */
	    public void setId(Long id) {
	        this.nodeId = id;
	    }

		public long getNodeId() {
			return nodeId;
		}

		public void setNodeId(long nodeId) {
			this.nodeId = nodeId;
		}

		public String getDev_id() {
			return dev_id;
		}

		public void setDev_id(String dev_id) {
			this.dev_id = dev_id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public int getParental() {
			return parental;
		}

		public void setParental(int parental) {
			this.parental = parental;
		}

		public String getDev_short_num() {
			return dev_short_num;
		}

		public void setDev_short_num(String dev_short_num) {
			this.dev_short_num = dev_short_num;
		}

		public String getDistrict() {
			return district;
		}

		public void setDistrict(String district) {
			this.district = district;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean selected) {
			isSelected = selected;
		}

		public long getParentid() {
			return parentid;
		}

		public void setParentid(long parentid) {
			this.parentid = parentid;
		}


		/**
		 * This is a second accessor pair over the same isSelected field used by isSelected() and
		 * setSelected, so both pairs always see the same value.
		 */
		public boolean getIsSelected() {
			return isSelected;
		}

		public void setIsSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public boolean isPushed() {
			return isPushed;
		}

		public void setPushed(boolean pushed) {
			isPushed = pushed;
		}

	    public String getAddress() {
	        return this.address;
	    }

	    public void setAddress(String address) {
	        this.address = address;
	    }

		/**
		 * This is a second accessor pair over isPushed, sharing the field with isPushed() and
		 * setPushed.
		 */
		public boolean getIsPushed() {
			return isPushed;
		}

		public void setIsPushed(boolean pushed) {
			isPushed = pushed;
		}

		
	/**
	 * Sets every field, including parental, so the default of 1 does not apply here.
	 */
	public VideoLayerInfo(long nodeId, String dev_id, String name,
			String province, int parental, long parentid, String dev_short_num,
			String district, String city, String address, boolean isSelected,
			boolean isPushed) {
		this.nodeId = nodeId;
		this.dev_id = dev_id;
		this.name = name;
		this.province = province;
		this.parental = parental;
		this.parentid = parentid;
		this.dev_short_num = dev_short_num;
		this.district = district;
		this.city = city;
		this.address = address;
		this.isSelected = isSelected;
		this.isPushed = isPushed;
	}

		/**
		 * No file descriptors are written, so 0 is returned.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
	        dest.writeLong(nodeId);
	        dest.writeString(dev_id);
	        dest.writeString(name);
	        dest.writeString(province);
	        dest.writeInt(parental);
	        dest.writeLong(parentid);
	        dest.writeString(dev_short_num);
	        dest.writeString(district);
	        dest.writeString(city);
	        dest.writeString(address);
	        // Each boolean is stored as one byte, 1 or 0, because the Parcel constructor reads it
	        // back with readByte.
	        dest.writeByte((byte) (isSelected ? 1 : 0));
	        dest.writeByte((byte) (isPushed ? 1 : 0));
		}
}
