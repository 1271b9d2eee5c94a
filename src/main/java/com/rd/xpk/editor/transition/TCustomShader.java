/*
 * Builds a shader-driven transition between two MGroup clips. The effect is chosen by an integer
 * filter type and a block of filter parameters, both kept in the base class's native data.
 * setFilterType rebuilds the parameter bytes from a single parameter block and puts the type at
 * the front of filterTypes. addFilterType writes a type plus its parameters, starting from the
 * stored bytes, and leaves the list alone. updateFilterFlags copies the first list entry into the
 * low 32 bits of the MO_INDEX_FILTER_TYPE value, which getFilterType reads back.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.OverlapTransition;
import com.rd.xpk.editor.modal.VisualM;
import com.rd.xpk.editor.utils.ParcelWriter;

import java.util.ArrayList;
import java.util.List;

public class TCustomShader extends OverlapTransition {

	/**
	 * Flag bit that the constructor appends to switch on shader support. It is separate from the
	 * flags argument of writeToParcel.
	 */
	private final long flags = 0x00000001;

	public static final Parcelable.Creator<TCustomShader> CREATOR = new CustomShaderCreator();

	/**
	 * The type most recently passed to setFilterType sits at index 0, and only that entry reaches
	 * the native filter flags.
	 */
	private List<Integer> filterTypes = new ArrayList<Integer>();

	/**
	 * 构造函数
	 *
	 * @param from 过渡前对象
	 * @param to   过渡后对象
	 */
	public TCustomShader(MGroup from, MGroup to, int msec) {
		// Uses filter type 0 with default parameters.
		this(from, to, 0, null, msec);
	}

	/**
	 * 构造函数
	 *
	 * @param from 过渡前对象
	 * @param to   过渡后对象
	 */
	public TCustomShader(MGroup from, MGroup to, int msec, int filterType) {
		this(from, to, filterType, null, msec);
	}

    /**
     * 构造函数
     *
     * @param from 过渡前对象
     * @param to   过渡后对象
     */
    public TCustomShader(MGroup from, MGroup to, int filterType, VisualM.FilterParams filterParam, int msec) {
        super(from, to);

        //设置过渡持续时间
        setTransitionTime(msec);
        // 创建 Overlap 对象
        createOverlapObjects(from, to);
        //初始化 input 对象的开始和结束时间
        setTransitionInputObjectsStatus(from, to);

        //设置shader过渡效果
        setFilterType(filterType, filterParam);

        // 支持shader效果使能。
        appendFlag(flags);

        //设置混合模式使能
        setBlendEnabled(true);
    }

	private TCustomShader() {
		super();
	}

	@Override
	public OverlapTransition clone(VisualM from, VisualM to) {
		// from and to must be MGroup instances, or the casts throw ClassCastException. The
		// constructor first gives the copy type 0 and default parameters. Copying the parameter
		// bytes and the list then replaces those, and updateFilterFlags moves this object's active
		// type into the copy's low bits.
		TCustomShader result = new TCustomShader((MGroup) from, (MGroup) to, m_nTransitionTime);
		result.native_setData(BYTES_INDEX_FILTER_PARAMETERS, native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS));
		result.filterTypes = new ArrayList<Integer>(filterTypes);
		result.updateFilterFlags();
		return result;
	}

	private int applyFilter(int filterType, VisualM.FilterParams params, boolean isFromTransition) {
		final ParcelWriter writer = ParcelWriter.obtain();
		// isFromTransition is true on the setFilterType path, where the stored parameters are
		// cleared first. Otherwise the writer is seeded with the stored bytes.
		if (isFromTransition) {
			try {
				native_setData(BYTES_INDEX_FILTER_PARAMETERS, null);
			} catch (Throwable e) {
				// 出错时写回当前数据并回收
				native_setData(BYTES_INDEX_FILTER_PARAMETERS, writer.marshall());
				writer.recycle();
				throw e;
			}
		} else {
			byte[] buffer = native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS);
			if (buffer != null && buffer.length > 0) {
				writer.unmarshall(buffer, 0, buffer.length);
			}
		}
		// The writer's content goes back into the same native slot, and the pooled writer is
		// recycled. The filter type is returned unchanged.
		filterType = writeFilterData(filterType, params, writer, isFromTransition);
		native_setData(BYTES_INDEX_FILTER_PARAMETERS, writer.marshall());
		writer.recycle();
		return filterType;
	}

	private int writeFilterData(int filterType, VisualM.FilterParams params, ParcelWriter writer, boolean isFromTransition) {
		if (!isFromTransition) {
			// Only the add path writes the type, and a negative value is stored as 0 (e.g. -3
			// becomes 0). The setter path writes the parameters alone.
			writer.writeInt(filterType < 0 ? 0 : filterType);
		}
		// A null argument is replaced by a default FilterParams, so every entry still has a
		// parameter block.
		VisualM.FilterParams afterParams = params == null ? new VisualM.FilterParams() : params;
		afterParams.writeToParcel(writer);
		return filterType;
	}

	private void storeFilter(int filterType, VisualM.FilterParams params, boolean isFromSetter) {
		filterType = applyFilter(filterType, params, isFromSetter);
		if (isFromSetter) {
			// Each new type is inserted at the front. For example, setFilterType(4) then
			// setFilterType(9) gives the list [9, 4], and 9 is the active type.
			filterTypes.add(0, filterType);
		}
	}

	/**
	 * 设置过渡效果类型
	 *
	 * @param filterType
	 */
	public void setFilterType(int filterType) {
		setFilterType(filterType, null);
	}

	/**
	 * 设置过渡效果类型及参数
	 *
	 * @param filterType
	 */
	public void setFilterType(int filterType, VisualM.FilterParams params) {
		storeFilter(filterType, params, true);
		updateFilterFlags();
	}

	private void updateFilterFlags() {
		// 低 32 位保存当前过渡效果类型
		long filterFlags = ~0x00000000FFFFFFFFL & native_getLong(MO_INDEX_FILTER_TYPE);
		filterFlags |= (filterTypes.size() > 0 ? filterTypes.get(0).intValue() & 0xFFFFFFFFL : 0L);
		native_setData(MO_INDEX_FILTER_TYPE, filterFlags);
	}

	/**
	 * @return filterType
	 */
	public int getFilterType() {
		long data = native_getLong(MO_INDEX_FILTER_TYPE);
		// Returns only the low 32 bits, that is, the value updateFilterFlags last wrote, never a
		// type added through addFilterType.
		return (int) (0xFFFFFFFFL & data);
	}

	@Override
	public boolean onApply(EnhanceVideoEditor editor) {
		// 设置动画类型为运动动画
		getOverlapIn().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
		// 设置矩形区，如果结束区域为空，则取开始区域
		// 开始和结束区域都为空，则取输出区域
		Rect showRectangle = getOverlapIn(true).getShowRectangleEnd();
		if (showRectangle.isEmpty())
			showRectangle = getOverlapIn(true).getShowRectangleStart();
		if (showRectangle.isEmpty())
			showRectangle.set(0, 0, getWidth(), getHeight());
		// 设置 OverlapIn 的淡入淡出
		getOverlapIn().setFadeInOut(0, 0);
		// Only a start rectangle is given, with a null end, and fades are zero on both layers.
		getOverlapIn().setShowRectangle(showRectangle, null);

		getOverlapOut().setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
		// 设置矩形区，如果开始区域为空，则取输出区域
		showRectangle = getOverlapOut(true).getShowRectangleStart();
		if (showRectangle.isEmpty())
			showRectangle.set(0, 0, getWidth(), getHeight());
		getOverlapOut().setShowRectangle(showRectangle, null);
		getOverlapOut().setFadeInOut(0, 0);

		// 设置真正的过渡持续时间
		setIntrinsicDuration(getOverlapIn().getDuration());

		// Refreshed here so the native low bits match filterTypes[0] after any setFilterType calls
		// made since construction.
		updateFilterFlags();
		return true;
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
	}

	/**
	 * 设置是否使用混合模式
	 *
	 * @param blend
	 */
	public void setBlendEnabled(boolean blend) {
		// The constructor calls this with true.
		if (blend)
			appendFlag(VisualM.EP_FLAG_BLEND_ENABLED);
		else
			removeFlag(VisualM.EP_FLAG_BLEND_ENABLED);
	}

	public void addFilterType(int filterType) {
		// filterTypes is left unchanged, so getFilterType and the native low bits keep the last
		// setter value.
		storeFilter(filterType, null, false);
	}

	@Override
	public void setTransitionTime(int msec) {
		// Durations under 300 ms are raised to 300.
		m_nTransitionTime = Math.max(msec, 300);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	static class CustomShaderCreator implements Parcelable.Creator<TCustomShader> {

		@Override
		public TCustomShader createFromParcel(Parcel source) {
			TCustomShader result = new TCustomShader();
			result.readFromParcel(source);
			return result;
		}

		@Override
		public TCustomShader[] newArray(int size) {
			return new TCustomShader[size];
		}
	}
}
