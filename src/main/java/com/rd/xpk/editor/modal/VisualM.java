/*
 * Describes a visual media item whose state lives in native slots reached through the inherited
 * native_get/native_set calls, mostly as 64-bit values packing two or more fields. Rotation, show
 * angle and anchor, clip and show rectangles, animation, background filter and gray-source
 * settings are each packed into one such slot. Filters are built as a byte blob: addFilterType
 * with first=true starts a new blob and later calls append to it. addFilterTypeFinished (also run
 * by setFilterType and applyOutputRectangle) then writes the first recorded type into the low half
 * of the filter-type slot. FilterParams holds one filter's named values and strings and serializes
 * them into that blob.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.utils.ParcelWriter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class VisualM extends M implements AspectRatioProvider,OutputRectangleApplier {
    /**
     * Slot numbers passed to setExternalProperty; EP_INDEX_MAX equals the highest of them.
     */
    protected static final int EP_INDEX_LAYOUT_MODE = 1;
    protected static final int EP_INDEX_GRAY_COLOR_RANGE = 2;
    protected static final int EP_INDEX_GRAY_CLIP = 3;
    protected static final int EP_INDEX_BACKGROUND_FILTER_CONFIG = 4;
    protected static final int EP_INDEX_BLEND_PARAMETERS = 5;
    protected static final int EP_INDEX_MAX = 5;

    protected static final int EP_FLAG_SHIFT_VISUALM = 10;

    /**
     * Bit ORed into the extended filter ids. For example FILTER_TYPE_DARK is 11 | 0x10000 = 65547,
     * so every extended id lies above FILTER_TYPE_CUSTOM_START as well.
     */
    protected static final int FILTER_ID_EXTRA_BASE = 0x10000;

    public static final int FILTER_TYPE_NORMAL = 0;

    /* 基础滤镜 */
	public static final int FILTER_TYPE_GRAY = 1; //黑白
	public static final int FILTER_TYPE_SEPIA = 2; //复古
	public static final int FILTER_TYPE_COLD = 3; //冷艳
	public static final int FILTER_TYPE_WARM = 4; //温暖

	public static final int FILTER_TYPE_LOOKUP = (1 | FILTER_ID_EXTRA_BASE);
	public static final int FILTER_TYPE_DARK = (11 | FILTER_ID_EXTRA_BASE);
	public static final int FILTER_TYPE_GAUSSIAN_BLUR = (12 | FILTER_ID_EXTRA_BASE);
	public static final int FILTER_TYPE_BEAUTIFY = (13 | FILTER_ID_EXTRA_BASE);

    protected static final int FILTER_TYPE_SKIN_BEAUTIFY = (14 | FILTER_ID_EXTRA_BASE);

	public static final int FILTER_TYPE_COLOR_SEPARATION = (15 | FILTER_ID_EXTRA_BASE);

	public static final int FILTER_TYPE_SPOT_LIGHTS = (16 | FILTER_ID_EXTRA_BASE);

	public static final int FILTER_TYPE_VIGNETTE = (17 | FILTER_ID_EXTRA_BASE);

	public static final int FILTER_TYPE_PIXELATION = (18 | FILTER_ID_EXTRA_BASE);
	public static final int FILTER_TYPE_ECHO = (21 | FILTER_ID_EXTRA_BASE);
	public static final int FILTER_TYPE_DEWATERMARK = (22 | FILTER_ID_EXTRA_BASE);
    public static final int FILTER_TYPE_PENCIL_SKETCH = (23 | FILTER_ID_EXTRA_BASE);  // 铅笔画滤镜

	/**
	 * Threshold used by addFilterParametersData. A type at or above it, which includes every
	 * FILTER_ID_EXTRA_BASE type, has its standard values stripped. When it is the first filter, it
	 * also gets a NORMAL entry written ahead of it that carries those values.
	 */
	public static final int FILTER_TYPE_CUSTOM_START = 0x200;
    public static final int CUSTOM_ACV_FILTER_ID_START = 0x100;

	/**
	 * One filter's parameters. Numeric and geometric values are kept as start/end ranges with an
	 * interpolation, strings are kept in a separate map, and a timeline range is added. All of
	 * these are flattened by writeToParcel.
	 */
	public static final class FilterParams {
	    public static final String KEY_PATH_ACV = "acvfitlerpath";
	    public static final String KEY_PATH_LOOKUP = "lookupfilterpath";
	    public static final String KEY_PATH_RESOURCE = "path_resource";

	    public static final String KEY_STRING_SHADER = "stringshader";
		public static final String KEY_BRIGHTNESS = "brightness";
		public static final String KEY_EXPOSURE = "exposure";
		public static final String KEY_SATURATION = "saturation";
		public static final String KEY_CONTRAST = "contrast";
		public static final String KEY_WHITEBLANCE = "whiteblance";
		public static final String KEY_FEATHER_X = "feather";

		// 铅笔滤镜专用参数
		public static final String KEY_PENCIL_LINESIZE = "lineSize";//铅笔画滤镜 线宽
		public static final String KEY_PENCIL_HATCHINGSIZE = "hatchingSize";//铅笔画滤镜 排线密度
		public static final String KEY_PENCIL_CHROMA = "chroma";//铅笔画滤镜 饱和度
		public static final String KEY_PENCIL_TYPE = "pencilType";//铅笔画滤镜 铅笔类型

		/**
		 * Key filled by the single-value constructors and by setDefaultValue.
		 * addFilterParametersData turns a positive float under this key into an extra filter
		 * entry.
		 */
		public static final String KEY_DEFAULT_OR_SHARPEN = "default";

		public static final float DEFAULT_BRIGHTNESS_VALUE = 0.0f;
		public static final float DEFAULT_EXPOSURE_VALUE = 0.0f;
		public static final float DEFAULT_SATURATION_VALUE = 1.0f;
		public static final float DEFAULT_CONTRAST_VALUE = 1.0f;
		public static final float DEFAULT_WHITEBLANCE_VALUE = 0.0f;
		public static final float DEFAULT_SHARPEN_VALUE = 0.0f;

		/**
		 * Written first by writeToParcel and zeroed by reset. The copy constructor does not carry
		 * them over, so a copy starts at 0, 0.
		 */
		private int timelineStart;
		private int timelineEnd;
		private HashMap<String, Range> values = new HashMap<>();
		private HashMap<String, String> strings = new HashMap<>();

		/**
		 * -1 fails the v1 >= 0 test below, so this constructor yields an empty parameter set.
		 */
		public FilterParams() {
            this(-1.0f);
		}

		public FilterParams(float value) {
		    this(value, value, InterpolationType.LINER);
        }

		/**
		 * Only a non-negative v1 stores a default value. For example, 0.3f stores 0.3..0.3 under
		 * KEY_DEFAULT_OR_SHARPEN, while a negative value or NaN stores nothing.
		 */
		public FilterParams(float v1, float v2, InterpolationType flags) {
            if (v1 >= 0) {
                setDefaultValue(v1, v2, flags);
            }
		}

		public FilterParams(Rect rect) {
		    put(KEY_DEFAULT_OR_SHARPEN, rect);
        }

		public FilterParams(RectF rect) {
		    put(KEY_DEFAULT_OR_SHARPEN, rect);
        }

        public FilterParams(Point p) {
		    put(KEY_DEFAULT_OR_SHARPEN, p);
        }

		public FilterParams(PointF pf) {
		    put(KEY_DEFAULT_OR_SHARPEN, pf);
        }

		/**
		 * Copies the map entries, so the copy shares the same Range objects, which have no setters
		 * in this code. Removing or putting keys in the copy leaves the source's maps unchanged.
		 */
		public FilterParams(FilterParams params) {
			this();
			values.putAll(params.values);
			strings.putAll(params.strings);
		}

		/**
		 * Returns NEGATIVE_INFINITY when the key is absent or holds a non-float range. For
		 * example, put("x", 2) stores an IntRange, so getFloat("x") returns negative infinity.
		 */
		public float getFloat(String name) {
			if (values.containsKey(name) && values.get(name) instanceof FloatRange) {
				FloatRange range = ((FloatRange) values.get(name));
				return range.getValue();
			}
			return Float.NEGATIVE_INFINITY;
		}

		/**
		 * Picks the single string that writeToParcel emits, by priority: ACV path, then lookup
		 * path, then resource path, then shader. Any other strings are never serialized.
		 */
		private String getPath() {
            if (strings.containsKey(KEY_PATH_ACV)) {
                return strings.get(KEY_PATH_ACV);
            } else if (strings.containsKey(KEY_PATH_LOOKUP)) {
                return strings.get(KEY_PATH_LOOKUP);
            } else if (strings.containsKey(KEY_PATH_RESOURCE)) {
                return strings.get(KEY_PATH_RESOURCE);
            } else if (strings.containsKey(KEY_STRING_SHADER)) {
                return strings.get(KEY_STRING_SHADER);
            }
            return null;
        }

		/**
		 * Rebuilds the map without the six standard adjustment keys instead of removing them while
		 * iterating. Strings are left untouched.
		 */
		public void removeStandardValues() {
			HashMap<String, Range> newValues = new HashMap<>();
			Iterator<String> i = values.keySet().iterator();
			while(i.hasNext()) {
				String key = i.next();
				if (!(key.equals(KEY_BRIGHTNESS) || key.equals(KEY_CONTRAST) || key.equals(KEY_EXPOSURE)
						|| key.equals(KEY_SATURATION) || key.equals(KEY_WHITEBLANCE) || key.equals(KEY_FEATHER_X))) {
					newValues.put(key, values.get(key));
				}
			}
			values = newValues;
		}

        /**
         * The reverse of removeStandardValues, and it also clears all strings. A copy passed
         * through here therefore carries no path into the NORMAL entry that
         * addFilterParametersData prepends.
         */
        public void keepStandardValues() {
            HashMap<String, Range> newValues = new HashMap<>();
            Iterator<String> i = values.keySet().iterator();
            while(i.hasNext()) {
                String key = i.next();
                if (key.equals(KEY_BRIGHTNESS) || key.equals(KEY_CONTRAST) || key.equals(KEY_EXPOSURE)
                        || key.equals(KEY_SATURATION) || key.equals(KEY_WHITEBLANCE) || key.equals(KEY_FEATHER_X)) {
                    newValues.put(key, values.get(key));
                }
            }
            values = newValues;
            strings.clear();
        }

		public FilterParams copy() {
			return new FilterParams(this);
		}

		public FilterParams put(String name, float v) {
			return put(name, v, v);
		}

		public FilterParams put(String name, float v1, float v2) {
		    return put(name, v1, v2, InterpolationType.LINER);
        }

		/**
		 * A NaN start is ignored and leaves any earlier entry in place. A NaN end falls back to
		 * the start, so put("brightness", 0.2f, NaN) stores 0.2..0.2.
		 */
		public FilterParams put(String name, float v1, float v2, InterpolationType flags) {
            if (!Float.isNaN(v1)) {
                if (Float.isNaN(v2)) {
                    v2 = v1;
                }
                values.put(name, new FloatRange(v1, v2, flags));
            }
            return this;
        }

		public FilterParams put(String name, int v) {
			return put(name, v, v);
		}

		public FilterParams put(String name, int v1, int v2) {
			return put(name, v1, v2, InterpolationType.LINER);
		}

		/**
		 * Integer values are stored as IntRange, which getFloat does not read.
		 */
		public FilterParams put(String name, int v1, int v2, InterpolationType flags) {
			values.put(name, new IntRange(v1, v2, flags));
			return this;
		}

		/**
		 * The one-value geometric overloads store a null end value.
		 */
		public FilterParams put(String name, Point pv1) {
		    return put(name, pv1, null);
        }

		public FilterParams put(String name, Point pv1, Point pv2) {
		    return put(name, pv1, pv2, InterpolationType.LINER);
        }

        public FilterParams put(String name, Point pv1, Point pv2, InterpolationType flags) {
            values.put(name, new PointRange(pv1, pv2, flags));
            return this;
        }

		public FilterParams put(String name, PointF pv1) {
		    return put(name, pv1, null);
        }

		public FilterParams put(String name, PointF pv1, PointF pv2) {
		    return put(name, pv1, pv2, InterpolationType.LINER);
        }

        public FilterParams put(String name, PointF pv1, PointF pv2, InterpolationType flags) {
            values.put(name, new PointFRange(pv1, pv2, flags));
            return this;
        }

		public FilterParams put(String name, Rect rect) {
		    return put(name, rect, null);
        }

		public FilterParams put(String name, Rect r1, Rect r2) {
		    return put(name, r1, r2, InterpolationType.LINER);
        }

        public FilterParams put(String name, Rect r1, Rect r2, InterpolationType flags) {
            values.put(name, new RectRange(r1, r2, flags));
            return this;
        }

		public FilterParams put(String name, RectF rect) {
		    return put(name, rect, null);
        }

		public FilterParams put(String name, RectF r1, RectF r2) {
            return put(name, r1, r2, InterpolationType.LINER);
        }

		public FilterParams put(String name, RectF r1, RectF r2, InterpolationType flags) {
            values.put(name, new RectFRange(r1, r2, flags));
            return this;
        }

		/**
		 * Strings live in their own map, so the same name can exist both here and in values;
		 * remove clears both maps.
		 */
		public FilterParams put(String name, String value) {
			strings.put(name, value);
			return this;
		}

		public FilterParams remove(String name) {
			values.remove(name);
			strings.remove(name);
			return this;
		}

		/**
		 * Unlike remove, this also zeroes the timeline range.
		 */
		public FilterParams reset() {
			values.clear();
			strings.clear();
			timelineStart = 0;
			timelineEnd = 0;
			return this;
		}

		public FilterParams setDefaultValue(float value) {
		   return setDefaultValue(value, value, InterpolationType.LINER);
		}

		public FilterParams setDefaultValue(float v1, float v2, InterpolationType flags) {
		   return put(KEY_DEFAULT_OR_SHARPEN, v1, v2, flags);
		}

		public FilterParams setTimelineRange(int start, int end) {
			timelineStart = start;
			timelineEnd = end;
			return this;
		}

		/**
		 * Layout: timelineStart, timelineEnd, entry count, then a key and a Range for each entry,
		 * then the one path string chosen by getPath. A null range is replaced by a null key and a
		 * zero FloatRange, so the number of entries written still matches the count.
		 */
		public void writeToParcel(ParcelWriter writer) {
			writer.writeInt(timelineStart);
			writer.writeInt(timelineEnd);
			writer.writeInt(values.size());
			Iterator<String> keys = values.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Range value = values.get(key);
				if (value != null) {
					writer.writeString(key);
					value.writeToParcel(writer);
				} else {
					writer.writeString(null);
					value = new FloatRange(0, 0, InterpolationType.LINER);
					value.writeToParcel(writer);
				}
			}
			writer.writeString(getPath());
		}
	}

	/**
	 * Start and end value plus interpolation. writeToParcel emits both values through writeValue
	 * and then the interpolation ordinal.
	 */
	private static class Range<T> {
		private T value;
		private T endValue;
		private InterpolationType interpolation;

        Range(T v1, T v2, InterpolationType flags) {
            interpolation = flags;
            value = v1;
            endValue = v2;
        }

		public T getValue() {
			return value;
		}

		public void writeToParcel(ParcelWriter writer) {
			writer.writeValue(value);
			writer.writeValue(endValue);
			// A missing interpolation is written as ordinal 0.
			writer.writeInt(interpolation != null ? interpolation.ordinal() : 0);
		}
	}

	private static class PointFRange extends Range<PointF> {
        PointFRange(PointF v1, PointF v2, InterpolationType flags) {
            super(v1, v2, flags);
        }
    }

	private static class PointRange extends Range<Point> {
		PointRange(Point v1, Point v2, InterpolationType flags) {
			super(v1, v2, flags);
		}
	}

	private static class RectRange extends Range<Rect> {
		RectRange(Rect v1, Rect v2, InterpolationType flags) {
			super(v1, v2, flags);
		}
	}

    private static class RectFRange extends Range<RectF> {
        RectFRange(RectF v1, RectF v2, InterpolationType flags) {
            super(v1, v2, flags);
        }
    }

	private static class FloatRange extends Range<Float> {
		FloatRange(float v1, float v2, InterpolationType flags) {
			super(v1, v2, flags);
		}
	}

	private static class IntRange extends Range<Integer> {
		IntRange(int v1, int v2, InterpolationType flags) {
			super(v1, v2, flags);
		}
	}

	private MGroup parentGroup;
	/**
	 * Default layout mode is 1. It is mirrored into EP_INDEX_LAYOUT_MODE by setLayoutMode and into
	 * parcels by writeToParcel.
	 */
	private int layoutMode = 1;
	/**
	 * Filter types in the order they were written to the current blob. It is cleared when a first
	 * filter is written, and element 0 is what addFilterTypeFinished stores in the filter-type
	 * slot.
	 */
	private List<Integer> filterTypes = new ArrayList<>();
	/**
	 * When true, a first filter at or above FILTER_TYPE_CUSTOM_START gets a NORMAL entry written
	 * ahead of it.
	 */
	private boolean needAppendNormalFilter = true;

    /**
     * setBackgroundVisiable(true) has to precede setBackgroundFilterType, because the latter
     * returns false without the visibility flag. The last call stores 45 percent with
     * FILTER_TYPE_DARK.
     */
    public VisualM() {
        setParentGroup(null);
        setMediaFilePath(null);
        setVisibility(true);
        setLayoutMode(getLayoutMode());
        setShowAngle(0, 0);
        setFilterDisable(false);
        setExternalProperty(EP_INDEX_GRAY_COLOR_RANGE, 0);
        setExternalProperty(EP_INDEX_GRAY_CLIP, 0);
        setExternalProperty(EP_INDEX_BACKGROUND_FILTER_CONFIG, 0);
        setExternalProperty(EP_INDEX_BLEND_PARAMETERS, 0);
        setBackgroundVisiable(true);
        setBackgroundFilterType(FILTER_TYPE_DARK, 0.45f); // 45% 背景灰色程度
    }

	/**
	 * Field initializers run after super(src), so layoutMode holds 1 here, and this call writes 1
	 * into the external property.
	 */
	public VisualM(M src) {
		super(src);
		setLayoutMode(getLayoutMode());
	}

	/**
	 * Writes one filter entry into the writer and returns the type to record as the list's first.
	 * For a first LOOKUP (65537) filter with brightness 0.2 and a lookup path, the recursive call
	 * writes a NORMAL entry holding only brightness, without a type int. Then 65537 is written and
	 * recorded, followed by the params without brightness but with the path. The call returns
	 * NORMAL, and addFilterType then makes filterTypes [0, 65537].
	 */
	protected int addFilterParametersData(int filterType, FilterParams params, ParcelWriter writer, boolean isFirstTag, boolean isSetDefault) {
		int newFilterType;
		writeType: {
			if (isFirstTag) {
				filterTypes.clear();
				if (!needAppendNormalFilter || filterType < FILTER_TYPE_CUSTOM_START) {
					// the first filter's type is not written here
					newFilterType = filterType;
					break writeType;
				}
				FilterParams newParams = null;
				if (params != null) {
					newParams = params.copy();
					newParams.keepStandardValues();
				}
				// The recursive call also clears filterTypes. Because NORMAL is below the
				// threshold, it takes the early break and records nothing.
				addFilterParametersData(FILTER_TYPE_NORMAL, newParams, writer, isFirstTag, true);
				newFilterType = FILTER_TYPE_NORMAL;
			} else {
				newFilterType = filterType;
			}
			// A negative type is written to the blob and recorded in filterTypes as 0.
			if (filterType < 0) {
				filterType = 0;
			}
			writer.writeInt(filterType);
			filterTypes.add(filterType);
		}

		if (params == null) {
			params = new FilterParams();
		}
		// Removes the standard keys from the caller's own FilterParams object, not from a copy.
		if (filterType >= FILTER_TYPE_CUSTOM_START) {
			params.removeStandardValues();
		}
		params.writeToParcel(writer);

		// The default value is split out only for types below the threshold that are not
		// themselves a default entry. Passing isSetDefault=true stops further recursion. Both
		// entries are written with the default key present, and the key is then removed from the
		// caller's object.
		if (filterType < FILTER_TYPE_CUSTOM_START && !isSetDefault) {
			if (params.getFloat(FilterParams.KEY_DEFAULT_OR_SHARPEN) > 0) {
				// the default value is applied as a separate filter (type 65555)
				addFilterParametersData(65555, params, writer, false, true);
				params.remove(FilterParams.KEY_DEFAULT_OR_SHARPEN);
			}
		}
		return newFilterType;
	}

	/**
	 * A first call empties the stored blob and builds from an empty writer. Later calls load the
	 * stored bytes into the writer first, so the new entry is added to them. If clearing fails,
	 * the empty writer's bytes are stored and the writer is recycled before rethrowing.
	 */
	private int writeFilterParams(int filterType, FilterParams params, boolean first) {
		ParcelWriter writer = ParcelWriter.obtain();
		if (first) {
			try {
				native_setData(BYTES_INDEX_FILTER_PARAMETERS, null);
			} catch (Throwable e) {
				native_setData(BYTES_INDEX_FILTER_PARAMETERS, writer.marshall());
				writer.recycle();
				throw e;
			}
		} else {
			byte[] data = native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS);
			if (data != null && data.length > 0) {
				writer.unmarshall(data, 0, data.length);
			}
		}

		filterType = addFilterParametersData(filterType, params, writer, first, false);

		native_setData(BYTES_INDEX_FILTER_PARAMETERS, writer.marshall());
		writer.recycle();
		return filterType;
	}

    /**
     * Overloads without a first flag append to the existing blob.
     */
    public void addFilterType(int filterType) {
        addFilterType(filterType, null, false);
    }

    public void addFilterType(int filterType, FilterParams params) {
        addFilterType(filterType, params, false);
    }

    /**
     * A disabled filter is written as NORMAL. For a first call, the returned type goes to the
     * front of filterTypes: NORMAL when a normal entry was prepended, otherwise the given type.
     */
    public void addFilterType(int filterType, FilterParams params, boolean first) {
        filterType = writeFilterParams(isFitlerDisabled() ? FILTER_TYPE_NORMAL : filterType, params, first);
        if (first) {
            filterTypes.add(0, filterType);
        }
    }

    public void addFilterType(int filterType, boolean isFirstTag) {
        addFilterType(filterType, null, isFirstTag);
    }

    /**
     * Runs only when the quad2 list has entries. It makes the blob end with the 65556 entry: it
     * appends one when the last recorded type differs, or starts a blob with it when no data is
     * stored. It then publishes the first recorded type.
     */
    public void addFilterTypeFinished() {
        if (native_getArrayDataSize(MO_ARRAY_INDEX_MULTI_QUAD2_LIST) > 0) {
            byte[] data = native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS);
            // 65556 terminates the filter list
            if (data != null) {
                if (filterTypes.size() > 0) {
                    if (filterTypes.get(filterTypes.size() - 1) != 65556) {
                        addFilterType(65556, null, filterTypes.size() == 0);
                    }
                }
            } else {
                addFilterType(65556, null, filterTypes.size() == 0);
            }
        }

        // Masking keeps a negative int from filling the upper half; -1 becomes 0x00000000FFFFFFFF.
        // The slot's existing upper 32 bits are preserved, and an empty list stores 0.
        long filterVal = filterTypes.size() > 0 ? filterTypes.get(0) & 0xFFFFFFFFL : 0L;
        native_setData(MO_INDEX_FILTER_TYPE, (0xFFFFFFFF00000000L & native_getLong(MO_INDEX_FILTER_TYPE)) | filterVal);
    }

    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor) {
        addFilterTypeFinished();
    }

	/**
	 * Because && short-circuits, the time list is left alone if removing the quad list fails. The
	 * method returns true only when both removals return non-negative.
	 */
	public boolean removeShowQuad2List() {
		return native_removeArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST) >= 0
				&& native_removeArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST) >= 0;
	}

    public void addShowQuad2AndTime(PointQuad quad2, int duration) {
	    addShowQuad2AndTime(quad2, duration, 0);
    }

    /**
     * Appends four corner values in the order top-left, top-right, bottom-left, bottom-right. A
     * null quad appends four zeros, so the list always grows by four per call. A negative duration
     * appends no time entry. Otherwise, duration 2000 with isCurve 1 stores (1 << 32) | 2000.
     */
    public void addShowQuad2AndTime(PointQuad quad2, int duration, int isCurve) {
        if (quad2 != null) {
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad2.getTopLeftRange());
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad2.getTopRightRange());
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad2.getButtomLeftRange());
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad2.getButtomRightRange());
        } else {
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
        }
        if (duration >= 0) {
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST, -1, duration | ((long)isCurve << 32));
        }
    }

	/**
	 * Bit flags handled by appendFlag, removeFlag and existsFlag.
	 */
	protected static final long EP_FLAG_FILTER_DISABLE = 1l << 0;
	protected static final long EP_FLAG_APPLIED_BY_MAIN_VIDEO = 1l << 1;
	protected static final long EP_FLAG_AUDIO_MUTE = 1l << 2;
	protected static final long EP_FLAG_REPEAT = 1l << 3;
	protected static final long EP_FLAG_FORCE_SW = 1l << 4;
	protected static final long EP_FLAG_PRELOADING = 1l << 5;
	protected static final long EP_FLAG_VISIBILITY = 1l << 6;
	protected static final long EP_FLAG_BLEND_ONE_MODE = 1l << 7;
	protected static final long EP_FLAG_BACKGROUND_VISIABLE = 1l << 8;
	public static final long EP_FLAG_BLEND_ENABLED = 1l << 9;
	protected static final long EP_FLAG_MERGE_MEDIA_LOAD = 1l << 10;
    protected static final long EP_FLAG_USE_IMAGE_FORMAT = 1l << 11;    // 是否使用用户指定图片格式
    protected static final long EP_FLAG_NONE_DEFAULT_OUTPUT = 1l << 12;
    protected static final long EP_FLAG_DELAYED_LOAD = 1l << 13;

	public int getAngle() {
		return native_getInteger(MO_INDEX_ANGLE_OR_AUDIO_TYPE);
	}

	/**
	 * Reads the layout written by setAnimationType: interpolation ordinal in the upper 32 bits and
	 * animation ordinal in the low 16 bits.
	 */
	public InterpolationType getAnimationInterpolation() {
		return InterpolationType.valueOf((int) (native_getLong(MO_INDEX_MOVE_CLASS) >> 32));
	}

	public AnimationType getAnimationType() {
		return AnimationType.valueOf(native_getInteger(MO_INDEX_MOVE_CLASS) & 0x0000FFFF);
	}

    /**
     * 如果没有剪切，那么以原始宽高为准，否则以剪切为准
     */
	public float getClipAspectRatio() {
        Rect clipRect = getValidClipRectangleStart();
        float aspectratio = clipRect.isEmpty() ? (float)getWidth() / getHeight() : (float)clipRect.width() / clipRect.height();
        return aspectratio;
    }

    public Rect getValidClipRectangleStart() {
        return getClipRectangleStart();
    }

    /**
     * 以需要显示区域为准,如果不需要调整那么直接取剪切，否则采用显示区域
     */
    @Override
    public float getDisAspectRatio(float surfaceAspectRatio) {
        Rect unzoomRect = getShowRectangleStart();
        float aspectratio = (getLayoutMode() == MEDIA_LAYOUT_MODE_NONE && !unzoomRect.isEmpty())
                ? (float)unzoomRect.width() / unzoomRect.height() : getClipAspectRatio();
        return aspectratio;
    }

	public Rect getClipRectangeEnd() {
	    return longToRect(native_getLong(MO_INDEX_RC_CLIP_END));
	}

	public Rect getClipRectangleStart() {
        return longToRect(native_getLong(MO_INDEX_RC_CLIP_START));
	}

	/**
	 * Only the low 32 bits hold the type; the writers keep the upper half intact.
	 */
	public int getFilterType() {
		return (int) (native_getLong(MO_INDEX_FILTER_TYPE) & 0x00000000FFFFFFFFL);
	}

	/**
	 * Source index 1 is shared by setGrayMediaFilePath and setAPNGMediaFilePath, so each of them
	 * overwrites the other.
	 */
	public String getGrayOrAPNGMediaFilePath() {
        return getMediaSourcePath(1);
	}

	@Override
    public int getHeight() {
		// setAngle stores multiples of 90, so any angle not divisible by 180 swaps the sides. Both
		// 270 and -90 give a remainder other than 0, so they return the intrinsic width.
		return getAngle() % 180 == 0 ? getIntrinsicHeight() : getIntrinsicWidth();
	}

	public int getIntrinsicHeight() {
		return super.getHeight();
	}

	public int getIntrinsicWidth() {
		return super.getWidth();
	}

	public int getLayoutMode() {
		return layoutMode;
	}

    public MGroup getParentGroup() {
        return parentGroup;
    }

    public PointF getShowAnchorPoint() {
		// Takes the upper 32 bits: anchor x in bits 16..31 and y in bits 0..15.
		long point = native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) >> 32;
		// The pair is read back as fractions, the form the setter scales by 10000: the default
		// 5000,5000 reads back as 0.5,0.5. A value the setter stored as is is divided too.
		return new PointF(((point >> 16) & 0xFFFF) / 10000f, (point & 0xFFFF) / 10000f);
	}

	public int getShowAngleEnd() {
		// The end angle is in the low 16 bits. Subtracting 0xFFFF undoes the setter's offset, so
		// -90 is stored as 65445 and read back as 65445 - 65535 = -90.
		int angle = (int) ((native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) & 0xFFFF));
		if (angle > 0x7FFF) angle -= 0xFFFF;
		return angle;
	}

	public int getShowAngleStart() {
		// The start angle is in bits 16..31 and is restored the same way as the end angle.
		int angle = (int) ((native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) >> 16) & 0xFFFF);
		if (angle > 0x7FFF) angle -= 0xFFFF;
		return angle;
	}

    public Rect getShowRectangleEnd() {
        return longToRect(native_getLong(MO_INDEX_RC_END));
    }

    public Rect getShowRectangleStart() {
        return longToRect(native_getLong(MO_INDEX_RC_START));
    }

    @Override
    public int getWidth() {
		return getAngle() % 180 == 0 ? getIntrinsicWidth() : getIntrinsicHeight();
	}

    public boolean isBlendEnabled() {
        return existsFlag(EP_FLAG_BLEND_ENABLED);
    }

    public boolean isFitlerDisabled() {
        return existsFlag(EP_FLAG_FILTER_DISABLE);
    }

	public boolean isNeedAppendNormalFilter() {
		return needAppendNormalFilter;
	}

	public boolean isVisibility() {
		return existsFlag(EP_FLAG_VISIBILITY);
	}

	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		setLayoutMode(source.readInt());
	}

	@Override
    public void recycle() {
        if (parentGroup != null)
            parentGroup.removeChild(this);
        super.recycle();
    }

    public void setAngle(int angle) {
		// Integer division truncates toward zero, so 135 becomes 90 and -135 becomes -90. The
		// slot's upper 32 bits are preserved.
		native_setData(MO_INDEX_ANGLE_OR_AUDIO_TYPE, ((angle / 90 * 90) & 0xFFFFFFFFL) | (native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE) & 0xFFFFFFFF00000000L));
	}

    public void setShowAngle(int startAngle, int endAngle) {
        setShowAngle(startAngle, endAngle, new PointF(0.5f, 0.5f));
    }

    public void setShowAngle(int angle) {
        setShowAngle(angle, new PointF(0.5f, 0.5f));
    }

    public void setShowAngle(int angle, PointF anchorPoint) {
        setShowAngle(angle, angle, anchorPoint);
    }

	/**
	 * Packs anchor x into bits 48..63, anchor y into 32..47, the start angle into 16..31 and the
	 * end angle into 0..15. Negative angles get 0xFFFF added, so the angles must stay within 16
	 * bits after that offset or they overlap the neighbouring field. An anchor of (0.25, 0.5)
	 * becomes 2500, 5000. A pair already in 0..4999 is stored as is, and anything else becomes the
	 * centre, 5000.
	 */
	public void setShowAngle(int startAngle, int endAngle, PointF anchorPoint) {
		startAngle = startAngle < 0 ? (startAngle + 0x0000FFFF) : startAngle;
		endAngle = endAngle < 0 ? (endAngle + 0x0000FFFF) : endAngle;
		int x;
		int y;
		if (anchorPoint.x >= 0 && anchorPoint.x <= 1 && anchorPoint.y >= 0 && anchorPoint.y <= 1) {
			x = (int) (anchorPoint.x * 10000);
			y = (int) (anchorPoint.y * 10000);
		} else if (anchorPoint.x <= 4999 && anchorPoint.y <= 4999 && anchorPoint.x >= 0 && anchorPoint.y >= 0) {
			x = (int) anchorPoint.x;
			y = (int) anchorPoint.y;
		} else { // invalid parameter, set as default
			x = 5000;
			y = 5000;
		}
		long point = (((long) ((x << 16) | y))) << 32;
		long startEndAngle = ((long) startAngle << 16) | (endAngle);
		native_setData(MO_INDEX_SHOW_ANGLE_PARAMS, point | startEndAngle);
	}

    /**
     * Replaces the whole list with one quad and adds no time entry.
     */
    public void setShowQuad2(PointQuad showQuad2) {
        removeShowQuad2List();
        addShowQuad2AndTime(showQuad2, -1, 0);
    }

    public void setAPNGMediaFilePath(String apngmp4Path){
        setMediaSourcePath(1, 0, apngmp4Path);
    }

    @Deprecated
    public void setShowRectangle(RectF start, RectF end, int mode, int apply){
        setShowRectangle(start, end);
    }
    @Deprecated
    public void setShowRectangle(Rect start, Rect end, int mode, int apply){
        setShowRectangle(start, end);
    }
    @Override
    public void setShowRectangle(RectF start, RectF end) {
        super.setShowRectangle(start,end);
    }
    @Override
    public void setShowRectangle(Rect start, Rect end) {
        super.setShowRectangle(start,end);
    }
    public VisualM setVisibility(boolean visibility) {
		if (visibility) {
			appendFlag(EP_FLAG_VISIBILITY);
		} else {
			removeFlag(EP_FLAG_VISIBILITY);
		}
        return  this;
	}

    public int getTransitionId() {
        return native_getInteger(MO_INDEX_TRANSITION_IN);
    }
	public void setTransition(OverlapTransition transition) {
        native_setData(MO_INDEX_TRANSITION_IN, transition.getId());
	}

	public int getOutTransitionId() {
        return native_getInteger(MO_INDEX_TRANSITION_OUT);
    }
	public void setOutTransition(OverlapTransition transition) {
        native_setData(MO_INDEX_TRANSITION_OUT, transition.getId());
    }
    public void setAnimationType(AnimationType animationType) {
        setAnimationType(animationType, InterpolationType.LINER);
    }
	/**
	 * Interpolation ordinal goes in the upper 32 bits and animation ordinal in the lower, matching
	 * the getters.
	 */
	public void setAnimationType(AnimationType animationType, InterpolationType interpolationType) {
		long animationTypeValue  = (long)interpolationType.ordinal() << 32;
        native_setData(MO_INDEX_MOVE_CLASS, animationTypeValue | animationType.ordinal());
	}

	public void setBackgroundVisiable(boolean isVisiable) {
		if (isVisiable) {
			appendFlag(EP_FLAG_BACKGROUND_VISIABLE);
		} else {
			removeFlag(EP_FLAG_BACKGROUND_VISIABLE);
		}
	}

	/**
	 * Returns false when the background is hidden or the type is neither dark nor blur. NaN
	 * becomes 0.45. The percentage truncates, so 0.457 gives 45. FILTER_TYPE_DARK at 0.45 stores
	 * (45 << 32) | 65547. The filter-type slot is then written back with its current contents.
	 */
	public boolean setBackgroundFilterType(int filterType, float value) {
		if (!existsFlag(EP_FLAG_BACKGROUND_VISIABLE)) {
			return false;
		}

		if (filterType != FILTER_TYPE_DARK && filterType != FILTER_TYPE_GAUSSIAN_BLUR) {
			return false;
		}

		if (Float.isNaN(value)) {
			value = 0.45f;
		}
		long percent = (long) (value * 100);
		long v = (percent << 32) | filterType;

		setExternalProperty(EP_INDEX_BACKGROUND_FILTER_CONFIG, v);
        native_setData(MO_INDEX_FILTER_TYPE, ((0xFFFFFFFF00000000L & native_getLong(MO_INDEX_FILTER_TYPE))) | (getFilterType() & 0xFFFFFFFFL));
		return true;
	}

	public void setBlendEnabled(boolean enable) {
		if (enable) {
			appendFlag(EP_FLAG_BLEND_ENABLED);
		} else {
			removeFlag(EP_FLAG_BLEND_ENABLED);
		}
	}

	public void setBlendOneMode(boolean isBlendOneMode) {
		if (isBlendOneMode) {
			appendFlag(EP_FLAG_BLEND_ONE_MODE);
		} else {
			removeFlag(EP_FLAG_BLEND_ONE_MODE);
		}
	}

	/**
	 * For animated types, an empty end takes a copy of a non-empty start. The animation type must
	 * therefore be set before this call for the copy to happen. A null rectangle is stored as 0.
	 */
	public void setClipRectangle(Rect start, Rect end) {
        native_setData(MO_INDEX_RC_CLIP_START, start == null ? 0 : rectToLong(start));

        if (getAnimationType().ordinal() > AnimationType.MO_ANIMATION_TYPE_STATIC.ordinal()) {
			if (start != null && !start.isEmpty()
					&& (end == null || end.isEmpty())) {
				end = new Rect(start);
			}
		}
        native_setData(MO_INDEX_RC_CLIP_END, end == null ? 0 : rectToLong(end));
	}

	public void setFilterDisable(boolean disable) {
		if (disable) {
			appendFlag(EP_FLAG_FILTER_DISABLE);
		} else {
			removeFlag(EP_FLAG_FILTER_DISABLE);
		}
	}

    public void setFilterType(int filterType) {
        setFilterType(filterType, null);
    }

	public void setFilterType(int filterType, FilterParams filterParams) {
        addFilterType(filterType, filterParams, true);
        addFilterTypeFinished();
	}

	/**
	 * The low byte holds hueRangel, the next byte holds hueRangeH, and bit 32 is set. For example,
	 * H=200 and L=30 give 0xC81E | 1 << 32.
	 */
	public void setGrayMediaFilePath(String grayMediaFilePath, int hueRangeH, int hueRangel, Rect clipRect) {
        setMediaSourcePath(1, 0, grayMediaFilePath);

		int hue = 0xff & hueRangel;
		hue |= (hueRangeH << 8) & 0xff00;
		long hueValue = hue;
		hueValue |= 1L<<32;
		setExternalProperty(EP_INDEX_GRAY_COLOR_RANGE, hueValue);
		setExternalProperty(EP_INDEX_GRAY_CLIP, rectToLong(clipRect));
	}

	/**
	 * Sets the flag, then stores the format as four little-endian bytes in data slot 0, so format
	 * 1 becomes {1, 0, 0, 0}. EXIF bytes go to slot 1 only when non-empty.
	 */
	public void setImageFormat(int format, byte[] exifbuf) {
			appendFlag(EP_FLAG_USE_IMAGE_FORMAT);

			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(ByteOrder.LITTLE_ENDIAN).rewind();
			bb.putInt(format);
			native_setData(0, bb.array());

			if (exifbuf != null && exifbuf.length > 0) {
				native_setData(1, exifbuf);
			}
	}

	/**
	 * Sets the unrotated size; getWidth and getHeight then swap it according to the angle.
	 */
	public void setIntrinsicSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Keeps the Java field and the external property in step.
	 */
	public void setLayoutMode(int layoutMode) {
		this.layoutMode = layoutMode;
		setExternalProperty(EP_INDEX_LAYOUT_MODE, this.layoutMode);
	}

	/**
	 * Affects only filters written as first after this call.
	 */
	public VisualM setNeedAppendNormalFilter(boolean need) {
		this.needAppendNormalFilter = need;
        return  this;
	}

    /**
     * Bind-data slot 0 receives the parent's native handle, or 0 when there is no parent.
     */
    public VisualM setParentGroup(MGroup parentGroup) {
        this.parentGroup = parentGroup;
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 0, this.parentGroup == null ? 0: this.parentGroup.m_lNativeHandle);
        return  this;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(layoutMode);
	}
}
