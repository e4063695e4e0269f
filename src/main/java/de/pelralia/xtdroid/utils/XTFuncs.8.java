package de.pelralia.xtdroid.utils;

import android.content.Context;
import com.lowagie.text.Font;

import de.pelralia.xtdroidtrial.R;
import harmony.java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class XTFuncs {

	/**
	 * This formats 24-hour hours and minutes, for example 14:05.
	 */
	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static Font defaultFont;
	public static Color color;
	public static final String[] rowColors={"#ffffff","#e1e1e1"};
	/**
	 * These raw maps are keyed by a state's int value and hold display names for user-defined
	 * states. Each value's toString() is used as the label.
	 */
	private static HashMap projectStateNames = new HashMap(); 
	private static HashMap taskStateNames = new HashMap();

	public enum XTDatabasetype {
		Access,
		MSSQL,
		SQLite,
		MySQL,
		PostgreSQL;

		/**
		 * For Access and MSSQL the display name differs from the constant name, so passing
		 * getName() to valueOf() would not find those constants.
		 */
		public String getName() {
			switch (this) {
			case Access:
				return "MS-Access";
			case MSSQL:
				return "MS-SQL";
			case SQLite:
				return "SQLite";
			case MySQL:
				return "MySQL";
			case PostgreSQL: 
				return "PostgreSQL";
			default:
				break;
			}
			return "";
		}

	};


	public static enum XTDateFormat {
		DMY,
		MDY,
		YMD
	};


	public enum XTReportGroupBy {
		Client,
		Mainproject,
		Project,
		Todo,
		Location;

		public String getName(Context context) {
			switch (this) {
			case Client:
				return context.getString(R.string.txtClient);
			case Mainproject:
				return context.getString(R.string.txtMainproject);
			case Project:
				return context.getString(R.string.txtProject);
			case Todo:
				return context.getString(R.string.txtTask);
			case Location:
				return context.getString(R.string.txtLocation);
			default:
				return "";
			}
		}

		public String getHeaderName(Context context, boolean showClient) {
			switch (this) {
			case Client:
				return context.getString(R.string.txtClient);
			case Mainproject:
				return (showClient ? context.getString(R.string.txtClient) + "/" : "") + context.getString(R.string.txtMainproject);
			case Project:
				return (showClient ? context.getString(R.string.txtClient) + "/" : "") + context.getString(R.string.txtProject);
			case Todo:
				return (showClient ? context.getString(R.string.txtClient) + "/" : "") + context.getString(R.string.txtProject)+"/"+context.getString(R.string.txtTask);
			case Location:
				return context.getString(R.string.txtLocation);
			default:
				return "";
			}			
		}

		/**
		 * Returns the grouping level to use next, skipping levels the flags hide. Client goes to
		 * Mainproject, or to Project when main projects are hidden. Mainproject and Location
		 * always go to Project.
		 */
		public XTReportGroupBy spinUp(boolean showClient, boolean showMainproject, boolean showTodo){
			switch (this) {
			case Client:
				return showMainproject?XTReportGroupBy.Mainproject:XTReportGroupBy.Project;
			case Mainproject:
				return XTReportGroupBy.Project;
			case Project:
				// With showTodo, showClient and showMainproject all false, Project maps to itself,
				// so repeated calls stay on Project.
				return showTodo?XTReportGroupBy.Todo:(showClient?XTReportGroupBy.Client:(showMainproject?XTReportGroupBy.Mainproject:XTReportGroupBy.Project));
			case Todo:
				return showClient?XTReportGroupBy.Client:(showMainproject?XTReportGroupBy.Mainproject:XTReportGroupBy.Project);
			case Location:
				return XTReportGroupBy.Project;
			default:
				return XTReportGroupBy.Project;
			}
		}
	}

	public enum XTDateRangeMode {
		ALL,
		DAY,
		WEEK,
		MONTH,
		YEAR,
		DATEFROM_DATETILL;

		public String getFileName(Context context) {
			switch (this) {
			case ALL:
				return context.getString(R.string.filenameReportAll);
			case DAY:
				return context.getString(R.string.filenameReportDay);
			case WEEK:
				return context.getString(R.string.filenameReportWeek);
			case MONTH:
				return context.getString(R.string.filenameReportMonth);
			case YEAR:
				return context.getString(R.string.filenameReportYear);
			// A free date range reuses the file name of ALL.
			case DATEFROM_DATETILL:
				return context.getString(R.string.filenameReportAll);
			default:
				return "";
			}
		}


		public String getHeaderName(Context context) {
			switch (this) {
			case ALL:
				return context.getString(R.string.titleSummaryView);
			case DAY:
				return context.getString(R.string.txtTitleReportDay);
			case WEEK:
				return context.getString(R.string.txtTitleReportWeek);
			case MONTH:
				return context.getString(R.string.txtTitleReportMonth);
			case YEAR:
				return context.getString(R.string.txtTitleReportYear);
			// A free date range reuses the title of ALL.
			case DATEFROM_DATETILL:
				return context.getString(R.string.titleSummaryView);
			default:
				return "";
			}
		}
	}

	public static enum XTTimeStampState {
		AccountNormal,
		DontAccount,
		IsAccounted;

		public String getName(Context context) {
			switch (this) {
			case AccountNormal:
				return context.getString(R.string.txtTimestampStateAccountNormal);
			case DontAccount:
				return context.getString(R.string.txtTimestampStateDontAccount);
			case IsAccounted:
				return context.getString(R.string.txtTimestampStateIsAccounted);
			default:
				return "";
			}
		}
	};

	/**
	 * The values match XTProjectState one for one, plus All at -1, which has no counterpart
	 * project state.
	 */
	public enum XTFilterProjectState {
		All(-1),
		Active(0),
		Paused(1),
		Canceled(2),
		Finished(3),
		Inactive(4),
		Invoiced(5),
		Released(6),
		UserDef1(100),
		UserDef2(101),
		UserDef3(102),
		UserDef4(103),
		UserDef5(104);

		private int value;

		private XTFilterProjectState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any unlisted value, including a number above 104, maps to All instead of throwing. The
		 * cases must mirror the constructor values, so a new constant needs a case here too.
		 */
		public static XTFilterProjectState fromInteger(int x) {
			switch(x) {
			case -1:
				return All;
			case 0:
				return Active;
			case 1:
				return Paused;
			case 2:
				return Canceled;
			case 3:
				return Finished;
			case 4:
				return Inactive;
			case 5:
				return Invoiced;
			case 6:
				return Released;
			case 100:
				return UserDef1;
			case 101:
				return UserDef2;
			case 102:
				return UserDef3;
			case 103:
				return UserDef4;
			case 104:
				return UserDef5;
			default:
				return All;
			}
		}
		public String getName(Context context) {
			// State names are read lazily on first use. If the read leaves the map empty, it is
			// attempted again on every call.
			if (projectStateNames.isEmpty()) XTFuncs.XTProjectstatesRead();
			// Only user-defined states (value 100 and above) consult the map, and built-in states
			// always use resource strings. The key is a boxed Integer, so the map must hold
			// Integer keys for a hit. A user-defined state without an entry falls back to its
			// generic resource label.
			if (getValue() >=100 && projectStateNames.containsKey((int)getValue())){
				return projectStateNames.get((int)getValue()).toString();
			}
			else {
				switch (this){
				case All:
					return context.getString(R.string.txtFilterAll);
				case Active:
					return context.getString(R.string.txtProjectStateActive);
				case Paused:
					return context.getString(R.string.txtProjectStatePausing);
				case Canceled:
					return context.getString(R.string.txtProjectStateCanceled);
				case Finished:
					return context.getString(R.string.txtProjectStateFinished);
				case Inactive:
					return context.getString(R.string.txtProjectStateInactive);
				case Invoiced:
					return context.getString(R.string.txtProjectStateInvoiced);
				case Released:
					return context.getString(R.string.txtProjectStateToBeAccounted);
				case UserDef1:
					return context.getString(R.string.txtProjectStateUserDef1);
				case UserDef2:
					return context.getString(R.string.txtProjectStateUserDef2);
				case UserDef3:
					return context.getString(R.string.txtProjectStateUserDef3);
				case UserDef4:
					return context.getString(R.string.txtProjectStateUserDef4);
				case UserDef5:
					return context.getString(R.string.txtProjectStateUserDef5);
				default:
					return context.getString(R.string.txtFilterAll);
				}
			}
		}
	};

	public enum XTProjectState {
		Active(0),
		Paused(1),
		Canceled(2),
		Finished(3),
		Inactive(4),
		Invoiced(5),
		Released(6),
		UserDef1(100),
		UserDef2(101),
		UserDef3(102),
		UserDef4(103),
		UserDef5(104);

		private int value;

		private XTProjectState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unlisted values map to Active, so getValue() after fromInteger() only returns the same
		 * number for the listed values.
		 */
		public static XTProjectState fromInteger(int x) {
			switch(x) {
			case 0:
				return Active;
			case 1:
				return Paused;
			case 2:
				return Canceled;
			case 3:
				return Finished;
			case 4:
				return Inactive;
			case 5:
				return Invoiced;
			case 6:
				return Released;
			case 100:
				return UserDef1;
			case 101:
				return UserDef2;
			case 102:
				return UserDef3;
			case 103:
				return UserDef4;
			case 104:
				return UserDef5;
			default:
				return Active;
			}
		}
		public String getName(Context context) {
			if (projectStateNames.isEmpty()) XTFuncs.XTProjectstatesRead();
			if (getValue() >=100 && projectStateNames.containsKey((int)getValue())){
				return projectStateNames.get((int)getValue()).toString();
			}
			else {
				switch (this){
				case Active:
					return context.getString(R.string.txtProjectStateActive);
				case Paused:
					return context.getString(R.string.txtProjectStatePausing);
				case Canceled:
					return context.getString(R.string.txtProjectStateCanceled);
				case Finished:
					return context.getString(R.string.txtProjectStateFinished);
				case Inactive:
					return context.getString(R.string.txtProjectStateInactive);
				case Invoiced:
					return context.getString(R.string.txtProjectStateInvoiced);
				case Released:
					return context.getString(R.string.txtProjectStateToBeAccounted);
				case UserDef1:
					return context.getString(R.string.txtProjectStateUserDef1);
				case UserDef2:
					return context.getString(R.string.txtProjectStateUserDef2);
				case UserDef3:
					return context.getString(R.string.txtProjectStateUserDef3);
				case UserDef4:
					return context.getString(R.string.txtProjectStateUserDef4);
				case UserDef5:
					return context.getString(R.string.txtProjectStateUserDef5);
				default:
					return "";
				}
			}
		}
	};

	public enum XTFilterTaskState {
		All,
		Open,
		InProgress,
		Due,
		Done;

		public String getName(Context context) {
			switch (this) {
			case InProgress:
				return context.getString(R.string.menuTaskStateInProgress);
			case All:
				return context.getString(R.string.menuAll);
			case Done:
				return context.getString(R.string.menuTaskStateDone);
			case Open:
				return context.getString(R.string.menuTaskStateOpen);
			case Due:
				return context.getString(R.string.menuFilterDue);
			default:
				return "";
			}
		}
	}

	public enum XTTaskState {

		NotStarted(0),
		Checking(1),
		InProgress(2),
		Paused(3),
		Waiting(4),
		Declined(5),
		Done(6),
		Testing(7),
		TestFailed(8),
		TestOk(9),
		Problem(10),
		Ready(11),
		UserDef1(100),
		UserDef2(101),
		UserDef3(102),
		UserDef4(103),
		UserDef5(104);

		private int value;

		private XTTaskState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unlisted values fall back to NotStarted. For example, fromInteger(12) gives NotStarted,
		 * whose getValue() is 0, not 12.
		 */
		public static XTTaskState fromInteger(int x) {
			switch(x) {
			case 0:
				return NotStarted;
			case 1:
				return Checking;
			case 2:
				return InProgress;
			case 3:
				return Paused;				
			case 4:
				return Waiting;
			case 5:
				return Declined;
			case 6:
				return Done;
			case 7:
				return Testing;
			case 8:
				return TestFailed;
			case 9:
				return TestOk;
			case 10:
				return Problem;
			case 11:
				return Ready;
			case 100:
				return UserDef1;
			case 101:
				return UserDef2;
			case 102:
				return UserDef3;
			case 103:
				return UserDef4;
			case 104:
				return UserDef5;
			default:
				return NotStarted;
			}
		}

		public String getName(Context context) {
			// This is the same lazy read as for project states, but against the separate task map.
			if (taskStateNames.isEmpty()) XTFuncs.XTTaskstatesRead();
			if (getValue() >=100 && taskStateNames.containsKey((int)getValue())){
				return taskStateNames.get((int)getValue()).toString();
			}
			else {
				switch (this) {
				case Checking:
					return context.getString(R.string.txtTaskstateChecking);
				case Problem:
					return context.getString(R.string.txtTaskstateProblem);
				case Waiting:
					return context.getString(R.string.txtTaskstateWaiting);
				case Declined:
					return context.getString(R.string.txtTaskstateDeclined);
				case Done:
					return context.getString(R.string.txtTaskstateDone);
				case InProgress:
					return context.getString(R.string.txtTaskstateInProgress);
				case NotStarted:
					return context.getString(R.string.txtTaskstateNotStarted);
				case Testing:
					return context.getString(R.string.txtTaskstateTesting);
				case TestFailed:
					return context.getString(R.string.txtTaskstateTestFailed);
				case TestOk:
					return context.getString(R.string.txtTaskstateTestOk);
				case Paused:
					return context.getString(R.string.txtTaskstatePaused);
				case Ready:
					return context.getString(R.string.txtTaskstateReady);
				// User-defined task states without a map entry are labelled with the project-state
				// UserDef resource strings.
				case UserDef1:
					return context.getString(R.string.txtProjectStateUserDef1);
				case UserDef2:
					return context.getString(R.string.txtProjectStateUserDef2);
				case UserDef3:
					return context.getString(R.string.txtProjectStateUserDef3);
				case UserDef4:
					return context.getString(R.string.txtProjectStateUserDef4);
				case UserDef5:
					return context.getString(R.string.txtProjectStateUserDef5);
				default:
					return "";
				}
			}
		}
	}

	public enum XTTodoSortOrder {
		Alphabet,
		Priority,
		Category,
		Taskstate,
		Due,
		LastChange,
		Date_created
	}

	public static enum XTProgressMode {
		Off,
		On,
		User;

		/**
		 * The label is picked by ordinal, so the constant order must match the string array order.
		 * Inserting or reordering constants shifts every label after it, and a constant beyond the
		 * array's length gets "".
		 */
		public String getName(Context context){
			String[] modelist = context.getResources().getStringArray(R.array.select_dialog_progressmode);
			return (ordinal() < modelist.length) ? modelist[ordinal()] : "";
		}
	};

	public static enum XTAutoCommentMode {
		Off,
		DialogOnStart,
		DialogOnStop,
		DialogOnStartStop,
		User;	

		/**
		 * This uses the same ordinal-to-array mapping: DialogOnStartStop reads index 3 and User
		 * reads index 4.
		 */
		public String getName(Context context) {
			String[] modelist = context.getResources().getStringArray(R.array.select_dialog_autocommentmode);
			return (ordinal() < modelist.length) ? modelist[ordinal()] : "";
		}
	};

	public static enum XTAccountMode {
		No,
		InternOnly,
		Yes;

		public String getName(Context context) {
			switch (this) {
			case No:
				return context.getString(R.string.txtNo);
			case InternOnly:
				return context.getString(R.string.txtInternalOnly);
			case Yes:
				return context.getString(R.string.txtYes);
			default:
				return "";
			}			
		}

		public String getNameShort(Context context) {
			switch (this) {
			case No:
				return context.getString(R.string.txtNoShort);
			case InternOnly:
				return context.getString(R.string.txtInternalOnlyShort);
			case Yes:
				return context.getString(R.string.txtYesShort);
			default:
				return "";
			}			
		}
	};

	public enum XTPriority {
		ASAP,
		Highest,
		High,
		Normal,
		Lower,
		Lowest;

		public String getName(Context context) {
			switch (this) {
			case ASAP:
				return context.getString(R.string.txtPriorityASAP);
			case Highest:
				return context.getString(R.string.txtPriorityHighest);
			case High:
				return context.getString(R.string.txtPriorityHigh);
			case Normal:
				return context.getString(R.string.txtPriorityNormal);
			case Lower:
				return context.getString(R.string.txtPriorityLower);
			case Lowest:
				return context.getString(R.string.txtPriorityLowest);
			default:
				return "";
			}
		}


	}

}
