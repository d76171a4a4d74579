/*
 * Turns hex text typed at the OSGi console into decoded M-Bus, wireless radio and Bluetooth
 * receiver telegrams and prints their values. start publishes the static instance and registers it
 * as a CommandProvider. activate then goes through that instance to fetch the interpreter services
 * from the ComponentContext by reference name, so it expects start to have run first. Each
 * underscore command splits its arguments into flags and hex text, builds a HexString, picks an
 * interpreter, and passes the result to output helpers that walk the telegram's values and print
 * one line per value.
 */
package com.evnevan.telegram.interpreter.commandline.osgi.internal;

import com.evnevan.base.osgi.AbstractS4Activator;
import com.evnevan.connect.application.bluetooth.receiver.telegrams.IBluetoothReceiverTelegram;
import com.evnevan.connect.application.bluetooth.receiver.telegrams.IBluetoothReceiverTelegramInterpreter;
import com.evnevan.connect.application.mbus.exception.MBusInterpretationException;
import com.evnevan.connect.application.mbus.telegram.IMBusInterpreter;
import com.evnevan.connect.application.mbus.telegram.IMBusTelegram;
import com.evnevan.connect.application.mbus.telegram.IMBusValue;
import com.evnevan.connect.application.mbus.telegram.IMBusValueProvider;
import com.evnevan.connect.application.radio.IRadioTelegram;
import com.evnevan.connect.application.radio.IRadioTelegramInterpreter;
import com.evnevan.connect.application.radio.RadioKey;
import com.evnevan.semantic.deviceid.IDeviceID;
import com.evnevan.semantic.mbus.deviceid.IMBusDeviceID;
import com.evnevan.semantic.mbus.deviceid.IMBusDeviceIDMapper;
import com.evnevan.utils.hex.HexString;
import com.evnevan.utils.hex.HexStringException;
import com.evnevan.utils.locale.S4Locale;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * One object acts as both bundle activator and declarative component; activate and deactivate
 * write the service fields on the object held in the static instance, not necessarily on this.
 */
public class Activator extends AbstractS4Activator implements CommandProvider {

	/**
	 * Set in start and cleared in stop, so it is null outside that window.
	 */
	private static Activator instance;

	public static Activator getInstance() {
		return instance;
	}

	private BundleContext context;

	@Override
	public final void start(BundleContext ctx) throws Exception {
		
		// The instance is published before super.start and before registration, so anything those
		// calls trigger that reads getInstance sees this object.
		instance = this;
		this.context = ctx;
		
		super.start(ctx);
		
		// Registering under the CommandProvider name makes the public underscore-prefixed methods
		// available as console commands, for example _mbuse as "mbuse".
		ctx.registerService(CommandProvider.class.getName(), this, null);
		
	}

	@Override
	public final void stop(BundleContext ctx) throws Exception {
		// After this, activate and deactivate, which both go through getInstance, need a new start
		// first.
		instance = null;
		super.stop(ctx);
	}

	/**
	 * Kept so the lazy setters can still locate services later, when a command finds a service
	 * field null.
	 */
	private ComponentContext componentContext;
	
	/**
	 * These service references stay null until located. Most command paths call the matching
	 * setter again when they find one null.
	 */
	private IMBusInterpreter mBusInterpreter;
	private IMBusValueProvider mBusValueProvider;
	private IRadioTelegramInterpreter radioTelegramInterpreter;
	private IBluetoothReceiverTelegramInterpreter btrTelegramInterpreter;
	private IMBusDeviceIDMapper mBusDeviceIDMapper;

	@Override
	protected final void activate(ComponentContext cCtx) {
		// The context must be stored first, because every setter does nothing while
		// componentContext is null. The device ID mapper is not fetched here; outputDeviceID
		// locates it on first use.
		Activator.getInstance().setComponentContext(cCtx);
		Activator.getInstance().setMBusValueProvider();
		Activator.getInstance().setMBusInterpreter();
		Activator.getInstance().setRadioTelegramInterpreter();
		Activator.getInstance().setBTRTelegramInterpreter();
	}

	// == CONFIGURATION ==========================
	private void setComponentContext(ComponentContext componentContext) {
		this.componentContext = componentContext;
	}

	// ===========================================
	
	@Override
	protected final void deactivate(ComponentContext cCtx) {
		// All five references are cleared, but the stored ComponentContext is kept, so a later
		// command can still locate services through it.
		Activator.getInstance().clearMBusValueProvider();
		Activator.getInstance().clearMBusInterpreter();
		Activator.getInstance().clearRadioTelegramInterpreter();
		Activator.getInstance().clearBTRTelegramInterpreter();
		Activator.getInstance().clearMBusDeviceIDMapper();
	}

	// == CONFIGURATION ==========================
	private void setMBusInterpreter() {
		// The string is the reference name from the component description, not an interface name;
		// with no context the field keeps its previous value.
		if (this.componentContext != null)
			mBusInterpreter = (IMBusInterpreter) componentContext.locateService("mBusInterpreter");
	}

	private void setMBusValueProvider() {
		if (this.componentContext != null)
			mBusValueProvider = (IMBusValueProvider) componentContext.locateService("mBusValueProvider");
	}

	private void setBTRTelegramInterpreter() {
		if (this.componentContext != null)
			btrTelegramInterpreter = (IBluetoothReceiverTelegramInterpreter) componentContext.locateService("btrTelegramInterpreter");
	}


	private void setRadioTelegramInterpreter() {
		if (this.componentContext != null)
			radioTelegramInterpreter = (IRadioTelegramInterpreter) componentContext.locateService("radioTelegramInterpreter");
	}

	private void setMBusDeviceIDMapper() {
		if (this.componentContext != null)
			this.mBusDeviceIDMapper = (IMBusDeviceIDMapper) componentContext.locateService("mBusDeviceIDMapper");
	}	

	private void clearBTRTelegramInterpreter() {
		this.btrTelegramInterpreter = null;
	}
	
	private void clearMBusInterpreter() {
		this.mBusInterpreter = null;
	}
	
	private void clearMBusValueProvider() {
		this.mBusValueProvider = null;
	}
	
	private void clearRadioTelegramInterpreter() {
		this.radioTelegramInterpreter = null;
	}
	
	private void clearMBusDeviceIDMapper() {
		this.mBusDeviceIDMapper = null;
	}
	
	// ===========================================

	// == HELPER =================================
	/**
	 * Output information about the parsed Data Information Block
	 * 
	 * @param value
	 *            The value that has the DIB.
	 * @param dib
	 *            The byte array of the DIB (for information purpose)
	 */
	private void outputDIBExt(final IMBusValue value, final HexString dib) {
		// extended DIB logging
		System.out.print("DIB(" + dib.getHumanReadableString() + "): " + "Datatype: ");
		// The numeric data type code from the DIB is mapped to a label; any code outside 0 to 7
		// prints "???".
		switch (value.getDataType()) {
			case 2:
				System.out.print("BCD ");
				break;
	
			case 3:
				System.out.print("float ");
				break;
	
			case 1:
				System.out.print("int ");
				break;
	
			case 4:
				System.out.print("string ");
				break;
	
			case 7:
				System.out.print("ERROR ");
				break;
	
			case 5:
				System.out.print("manufacturer specific ");
				break;
	
			case 6:
				System.out.print("date ");
				break;
	
			case 0:
				System.out.print("no data ");
				break;
	
			default:
				System.out.print("??? ");
				break;
		}
	
		// manufacturer specific info
		if (value.isVIFAndDataManufacturerSpecific())
			System.out.print("(manu spec.) ");
	
		// Storage, subunit and tariff numbers are printed as the value reports them, without
		// translation.
		System.out.print("| Storage#: " + value.getStorageNumber());
		System.out.print(" | Unit#: " + value.getSubUnitNumber());
		System.out.print(" | Tariff#: " + value.getTariffNumber());
		System.out.print(" | Function: ");
		// The function field ends the DIB line: 0 to 3 have names, and anything else prints "???".
		switch (value.getFunctionField()) {
			case 0:
				System.out.println("instantaneous");
				break;
	
			case 1:
				System.out.println("maximum");
				break;
	
			case 2:
				System.out.println("minimum");
				break;
	
			case 3:
				System.out.println("error");
				break;
	
			default:
				System.out.println("???");
				break;
		}
	}

	/**
	 * Output information about the parsed VIB
	 * 
	 * @param value
	 *            The value that has the VIB
	 * @param vib
	 *            The byte array of the VIB (for information purpose)
	 */
	private void outputVIBExt(final IMBusValue value, final HexString vib) {
		// unit base
		System.out.print("VIB(" + vib.getHumanReadableString() + "): " + value.getMBusDimension());
	
		// dimension extensions
		for (int k = 0; k < value.getDimensionExtensions().size(); k++)
			System.out.print(" -> " + value.getDimensionExtensions().get(k));
		// The exponent is shown as a power of ten, so exponent -3 prints "IN 10^-3 [" and then the
		// unit.
		System.out.print(" IN 10^" + value.getExponent() + " [" + value.getMBusUnit());
	
		// unit extensions
		for (int k = 0; k < value.getUnitExtensions().size(); k++)
			System.out.print(" -> " + value.getUnitExtensions().get(k));
	
		// Closes the unit bracket opened above and ends the VIB line.
		System.out.println("]");
	}

	/**
	 * Outputs the parsed values as information to the console
	 * 
	 * @param num
	 *            The num of the currently processed value
	 * @param value
	 *            The value
	 * @param extended
	 *            Should additional information be output or only the
	 *            most basic version
	 */
	private void outputValue (final int num, final IMBusValue value, final boolean extended) {
	
		// helper for debugging
		HexString vib = new HexString(value.getRawVIB());
		// The DIB and VIB wrappers built here are reused by the extended helpers and by the byte
		// comparison that detects an embedded radio telegram.
		HexString dib = new HexString(value.getRawDIB());
		HexString data = new HexString(value.getRawData());
		
		// unit base
		System.out.print("[" + num + "] " + value.getMBusDimension());
	
		// dimension extensions
		for (int k = 0; k < value.getDimensionExtensions().size(); k++)
			System.out.print(" -> " + value.getDimensionExtensions().get(k));
	
		// The function field picks the operator text, so a value with function 1 prints as
		// "dimension max = data unit".
		switch (value.getFunctionField()) {
			case 0:
				System.out.print(" = ");
				break;
	
			case 1:
				System.out.print(" max = ");
				break;
	
			case 2:
				System.out.print(" min = ");
				break;
	
			case 3:
				System.out.print(" err = ");
				break;
	
			default:
				System.out.print(" ??? = ");
				break;
		}
	
		// unit base value
		if (value.isVIFAndDataManufacturerSpecific())
			System.out.print("manu. spec. (" + value.getDataAsString() + ") " + value.getMBusUnit());
		else
			System.out.print(value.getDataAsString() + " " + value.getMBusUnit());
	
		// unit extensions
		for (int k = 0; k < value.getUnitExtensions().size(); k++)
			System.out.print(" -> " + value.getUnitExtensions().get(k));
	
		// Every value gets this one summary line, which ends with its raw DIB, VIB and data in hex
		// so the decoding can be checked against the bytes.
		System.out.print(" \t( DIB: " + dib.getHumanReadableString() + " \t| VIB: " + vib.getHumanReadableString() + " \t| Data: " + data.getHumanReadableString() + " )\n");
	
		// Extended mode adds one indented DIB line and one VIB line. For one exact DIB/VIB pair,
		// it also decodes the data as a nested radio telegram.
		if (extended) {
			// extended DIB logging
			System.out.print("\t\t");
			outputDIBExt(value, dib);
			System.out.print("\t\t");
	
			// extended VIB logging
			outputVIBExt(value, vib);
	
			// radio extended info
			if (
					Arrays.equals(dib.getByteArray(), new byte[] {0x0D}) &&
					Arrays.equals(vib.getByteArray(), new byte[] {(byte) 0xFD,(byte) 0x3B})
				) {
				
				// Only a value whose DIB is exactly 0D and whose VIB is exactly FD 3B gets here.
				// Its data needs more than 10 bytes. The first data byte is dropped, so 30 data
				// bytes give a 29-byte radio array. The extended flag is passed on, so values
				// inside the nested telegram can recurse the same way.
				try {
					if (value.getRawData().length > 10) {
						final byte[] radio = new byte[value.getRawData().length-1];
						System.arraycopy(value.getRawData(), 1, radio, 0, radio.length);
						
						System.out.println("v------------------------------------------------------------------------------------------v");
						interpretAndOutputRadio (radio, extended);
						System.out.println("^------------------------------------------------------------------------------------------^");
					} else
						System.out.println("DATA MISSING!");
				} catch (IOException e) {
					// A radio interpretation failure is only printed; the calling loop goes on
					// with the next value.
					e.printStackTrace();
				}
			}
		}
	}

	// ===========================================

	/**
	 * interprets a mbus telegram
	 * 
	 * @param ci
	 *            Parameters to the command line element (can be e.g. the value
	 *            in hex readable format "12 34 56 78" . -m means that the telegram
	 *            was sended by an M-Bus Master to a Slave -s means that the
	 *            telegram was send by an M-Bus Slave to a Master -e interpret
	 *            extended information -smart interpret Unit Information Blocks
	 *            with some kind of smartness -rssi for bluetooth telegrams
	 *            (prio/scr/openmetering-bridge): followed by, if the telegram
	 *            includes rssi information, if not ("-rssi") the interpreter will
	 *            start with the 16-telegram length byte
	 */

	public void _mbuse(CommandInterpreter ci) {
	
		// Non-flag tokens collect here, each with a leading space; HexString parses the joined
		// text.
		String arg = "";
		String argsText = "";
		// 0: master to slave, 1: slave to master
		int direction = 0;
		// 0 is the default mode and -smart sets -2; the mode is passed unchanged to interpretVDB.
		int stringVIFInterpretationMode = 0;
		boolean extended = false;
		// RSSI is assumed present unless "-rssi" is given; only the Bluetooth path reads this flag
		// or isRaw.
		boolean withRSSI = true;
	
		// raw data for bluetooth
		boolean isRaw = true;
	
		// Flags may appear anywhere among the hex tokens, and when opposite flags repeat, the last
		// one wins. For example, "mbuse -s 0D FD 3B" gives direction 1 and argsText " 0D FD 3B";
		// the command word itself is dropped if it shows up.
		while ((arg = ci.nextArgument()) != null) {
			if (arg.equals("-m"))
				direction = 0;
			else if (arg.equals("-s"))
				direction = 1;
			else if (arg.equals("-smart"))
				stringVIFInterpretationMode = -2;
			else if (arg.equals("-e"))
				extended = true;
			else if (arg.equals("-rssi"))
				withRSSI = false;
			else if (arg.equals("+rssi"))
				withRSSI = true;
			else if (arg.equals("-row"))
				isRaw = false;
			else if (arg.equals("+row"))
				isRaw = true;
			else
				if (!arg.equals("mbuse"))
					argsText += " " + arg;
		}
	
		try {
			// Text that is not valid hex raises HexStringException, which is caught at the end and
			// printed.
			HexString hexString = new HexString(argsText);
			final byte[] bytes = hexString.getByteArray();
	
			// smarter: include smart prefix determination
			if (bytes.length > 21 && bytes[0] == bytes[3] && bytes[0] == 0x68) {
				// The first matching test wins. Here, bytes 0 and 3 are both 0x68 and the input is
				// longer than 21 bytes. The VDB runs from offset 19 and stops two bytes before the
				// end, so a 30-byte frame gives a 9-byte VDB covering bytes 19 to 27.
				final byte[] vdb = new byte[bytes.length - 21];
				System.arraycopy(bytes, 19, vdb, 0, bytes.length - 21);
	
				if (mBusInterpreter == null)
					setMBusInterpreter();
				if (mBusInterpreter != null) {
					IMBusTelegram mbt = mBusInterpreter.interpretVDB(vdb, 0, vdb.length, direction, stringVIFInterpretationMode);
					// The whole frame is handed over with offset 7 and length 2, so the telegram's
					// header data is set before outputDeviceID reads its serial number.
					mbt.setSecondaryAddress(bytes, 7, 2);
	
					outputDeviceID(mbt);
	
					outputValues(mbt, extended);
				} else
					System.out.println("Sorry mBus interpreter missing!");
			}
	
			// prio telegram
			else if (bytes.length > 23 && bytes[0] == (byte) 0xD8 && bytes[5] == (byte) 0xD8) {
				// Second test: more than 23 bytes with 0xD8 at offsets 0 and 5. The whole buffer
				// goes to the frame scanner, which always decodes with direction 1, whatever -m or
				// -s said.
				interpretAndOutputD8(bytes, stringVIFInterpretationMode, extended);
			}
	
			// radio PRIOS telegram
			else if (bytes.length > 1 && bytes[1] == 0x44) {
				// Third test: a second byte of 0x44 sends the bytes straight to the radio
				// interpreter with the default keys.
				interpretAndOutputRadio(bytes, extended);
			}
	
			// bluetooth telegram
			else if (bytes.length > 0 && bytes[0] == 0x11) {
				// Fourth test: a first byte of 0x11 selects the Bluetooth receiver path.
				outputBTR(bytes, isRaw, withRSSI, extended);
			}
	
			// VDB telegram
			else {
				// Everything else, including empty input, is decoded as a bare VDB with the chosen
				// direction and mode, without device ID output.
				byte[] vdb = hexString.getByteArray();
	
				if (mBusInterpreter == null)
					setMBusInterpreter();
				if (mBusInterpreter != null) {
					final IMBusTelegram mbt = mBusInterpreter.interpretVDB(vdb, 0, vdb.length, direction, stringVIFInterpretationMode);
					outputValues(mbt, extended);
				} else
					System.out.println("Sorry mBus interpreter missing!");
			}
		} catch (MBusInterpretationException e) {
			// Errors are printed with message and stack trace, and the command returns normally to
			// the console.
			System.out.println(e.getMessage());
			e.printStackTrace();
		} catch (HexStringException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}

	private void interpretAndOutputD8(byte[] bytes, int stringVIFInterpretationMode, boolean extended)
	throws MBusInterpretationException {
		// Scanning starts at offset 21, so a frame start within the first 21 bytes of the buffer
		// is never looked for.
		int startMBusLog = 21;
	
		boolean addLine = false;
	
		boolean first = true;
		// The scan stops 6 bytes before the end, so the reads at i + 1 to i + 3 always stay inside
		// the array.
		for (int i = startMBusLog; i < bytes.length - 6; i++) {
			// A frame is accepted only where 0x68 is repeated 3 bytes later and the two length
			// bytes between them match and count at least the 15 header bytes.
			if (bytes[i] == 0x68 && bytes[i + 3] == 0x68 && bytes[i + 1] == bytes[i + 2] && (bytes[i + 1] & 0xFF) >= 15) {
				if (first) {
					first = false;
				}
	
				// The length byte counts 15 header bytes before the VDB; a length of 40 gives a
				// 25-byte VDB.
				int vdbLength = (bytes[i + 1] & 0xFF) - 15;
	
				// if there is data
				if (i + vdbLength + 15 + 12 <= bytes.length) {
					// if there is also the total and the time available
					byte[] total = new byte[vdbLength + 15 + 12];
	
					// A frame is taken only if it fits whole together with 12 trailing bytes. A
					// length byte of 40 gives a 25-byte VDB and a 52-byte copy, which needs i + 52
					// to be no more than the buffer length.
					System.arraycopy(bytes, i, total, 0, total.length);
	
					// separate lines
					if (addLine)
						System.out.println();
	
					System.out.println("Telegram found: " + HexString.getHumanReadableString(total));
					System.out.println();
	
					byte[] vdb = new byte[vdbLength];
					// The VDB starts 19 bytes into the frame and is read from the full buffer at
					// that offset.
					System.arraycopy(bytes, i + 19, vdb, 0, vdb.length);
	
					// 2 4 4 2 2 4 are bytes
					byte[] date = new byte[4];
					// The 4 date bytes start 6 bytes before the end of the copy; for a 52-byte
					// copy that is bytes 46 to 49. They are parsed with getTypeF and formatted in
					// the short locale date-time style.
					System.arraycopy(total, total.length - 6, date, 0, 4);
					DateFormat formatter = S4Locale.getDateTimeFormatterShort();
					try {
						System.out.println("date: " + formatter.format(new HexString(date).getTypeF()) + "\n");
					} catch (HexStringException e) {
						// A bad date is only printed; the frame's values are still decoded.
						e.printStackTrace();
					}
	
					if (mBusInterpreter == null)
						setMBusInterpreter();
					if (mBusInterpreter != null) {
						// direction 1: slave to master
						IMBusTelegram mbt = mBusInterpreter.interpretVDB(vdb, 0, vdb.length, 1, stringVIFInterpretationMode);
						// The offset is i + 7 because the address is read from the full buffer,
						// not from the copied frame.
						mbt.setSecondaryAddress(bytes, i + 7, 2);
	
						outputDeviceID(mbt);
						
						outputValues(mbt, extended);
	
						// Set only after a frame is decoded, so a blank line separates each later
						// frame from the one before it.
						addLine = true;
					} else
						System.out.println("Sorry mBus interpreter missing!");
	
					// Together with the loop's increment, this resumes the scan at i + 19 +
					// vdbLength. For example, a frame at 21 with a 25-byte VDB resumes at 65,
					// inside its trailing bytes.
					i = i + 19 + vdb.length - 1;
				} else {
					// A frame that does not fit is not decoded. The bytes from i to the end are
					// copied instead, and the scan goes on at i + 1.
					byte[] tmp = new byte[bytes.length - i];
					System.arraycopy(bytes, i, tmp, 0, tmp.length);
	
					// On first use the field is null and is treated as an empty array.
					if (lastEndBytesD8 == null)
						lastEndBytesD8 = new byte[0];
					byte[] total = new byte[lastEndBytesD8.length + tmp.length];
					System.arraycopy(lastEndBytesD8, 0, total, 0, lastEndBytesD8.length);
					System.arraycopy(tmp, 0, total, lastEndBytesD8.length, tmp.length);
	
					// The new tail replaces the old one, and because the field is on the instance
					// it survives into the next command.
					lastEndBytesD8 = tmp;
				}
			}
		}
	}

	private void interpretAndOutputRadio(byte[] bytes, boolean extended) throws IOException {
		// If the service still cannot be located, the method returns without printing anything.
		if (radioTelegramInterpreter == null)
			setRadioTelegramInterpreter();
		if (radioTelegramInterpreter != null) {
			IRadioTelegram rt = radioTelegramInterpreter.interpret(bytes, RadioKey.getDefaultKeys());
			outputRadio(rt, extended);
		}
	}

	/**
	 * Accepts an IRadioTelegram or an IMBusTelegram; any other object is cast to IMBusTelegram.
	 */
	private void outputDeviceID(Object o) {
		if (mBusDeviceIDMapper == null)
			setMBusDeviceIDMapper();
		if (mBusDeviceIDMapper != null) {
			IDeviceID devID = null;
			
			int serialNumber = 0;
			
			if (o instanceof IRadioTelegram) {
				devID = mBusDeviceIDMapper.getDeviceID((IRadioTelegram) o);
				// For a radio telegram, the serial number comes from the M-Bus telegram it
				// carries.
				serialNumber = ((IRadioTelegram) o).getMBusTelegram().getSerialNumberInt();
			} else {
				devID = mBusDeviceIDMapper.getDeviceID((IMBusTelegram) o);
				serialNumber = ((IMBusTelegram) o).getSerialNumberInt();
			}
			
			System.out.print("Device ID: " + devID.getID());
			if (devID instanceof IMBusDeviceID) {
				IMBusDeviceID mDevID = (IMBusDeviceID) devID;
				System.out.print("    (");
				System.out.print("Serial number: " + serialNumber);
				try {
					// The whole segment is built before print runs, so if the manufacturer lookup
					// throws, the segment is left out completely rather than half printed.
					System.out.print("; Manufacturer: " + mDevID.getManufacturer().getName() + "/" + mDevID.getManufacturer().getID());
				} catch (Throwable t) {
				}
				// The generation is masked to 0 to 255 and shown in decimal and upper-case hex, so
				// a byte 0xAB prints "171/xAB".
				int generation = (mDevID.getGeneration() & 0xFF);
				System.out.print("; Generation/Version: " + generation + "/x" + Integer.toString(generation, 16).toUpperCase());
				try {
					// Medium lookup failures of type Exception are left out the same way; this
					// catch does not cover Error, unlike the Throwable catch above.
					System.out.print("; Medium/Type: " + mDevID.getMedium().getName() + "/" + mDevID.getMedium().getID());
				} catch (Exception e) {
				}
				System.out.print(")");
			}
			// Ends the device ID line, whether or not the mapper returned an M-Bus device ID.
			System.out.println("");
			}
		else
			System.out.println("Device ID: ???");
	}

	/**
	 * Output the parsed RF wireless MBus telegram and an encrypted telegram to the
	 * console
	 * 
	 * @param rt
	 *            - IRadioTelegram that is interpreted
	 * @param extended
	 *            Should extended Values be interpreted also
	 */
	private void outputRadio(IRadioTelegram rt, boolean extended) {
		// device ID
		outputDeviceID(rt);
	
		// The type code is mapped to a label, and unlisted codes print "???".
		System.out.print("Telegram type: ");
		switch (rt.getTelegramType()) {
			case 32:
				System.out.println("REAL DATA");
				break;
	
			case 33:
				System.out.println("REAL DATA ALARM");
				break;
	
			case 16:
				System.out.println("PRIOS SHORT");
				break;
	
			case 17:
				System.out.println("PRIOS STANDARD");
				break;
	
			case 18:
				System.out.println("PRIOS LONG");
				break;
	
			case 19:
				System.out.println("PRIOS SCR");
				break;
	
			case 48:
				System.out.println("OPEN METERING ERROR");
				break;
	
			case 50:
				System.out.println("OPEN METERING SHORT");
				break;
	
			case 51:
				System.out.println("OPEN METERING LONG");
				break;
	
			case 0:
				System.out.println("UNKNOWN");
				break;
	
			default:
				System.out.println("???");
				break;
		}
	
		System.out.print("Decrypted telegram data: ");
		// The decryption state is mapped to a label the same way, and unlisted states print "???".
		switch (rt.getDecryptionState()) {
			case 1:
				System.out.println("UNCRYPTED");
				break;
	
			case 3:
				System.out.println("ERROR");
				break;
	
			case 2:
				System.out.println("OK");
				break;
	
			case 0:
				System.out.println("UNKNOWN");
				break;
	
			default:
				System.out.println("???");
				break;
		}
		// The decrypted bytes are printed in hex whatever the decryption state is.
		System.out.println(HexString.getHumanReadableString(rt.getTelegramBytesDecrypted()));
	
		// Values are taken from the M-Bus telegram inside the radio telegram.
		outputValues(rt.getMBusTelegram(), extended);
	}

	/**
	 * A missing interpreter service that still cannot be located leads to silent return with no
	 * output.
	 */
	private void outputBTR(byte[] bytes, boolean isRaw, boolean withRSSI, boolean extended) throws IOException {
		if (btrTelegramInterpreter == null)
			setBTRTelegramInterpreter();
		if (btrTelegramInterpreter != null) {
			// encoding 2 for raw data, 0 otherwise
			IBluetoothReceiverTelegram btr = btrTelegramInterpreter.interpret(bytes, withRSSI, RadioKey.getDefaultKeys(),
					(isRaw ? 2 : 0),
					(isRaw ? 2 : 0));
	
			// Each radio telegram in the receiver telegram gets a 1-based heading and its raw
			// bytes, then the full radio output with device ID, type, decryption state and values.
			List<IRadioTelegram> telegrams = btr.getTelegrams();
			for (int j = 0; j < telegrams.size(); j++) {
				IRadioTelegram rt = telegrams.get(j);
	
				System.out.println();
				System.out.println("[" + (j + 1) + "] telegram data:");
				System.out.println(HexString.getHumanReadableString(rt.getTelegramBytes()));
	
				outputRadio(rt, extended);
			}
		}
	}

	private void outputValues(IMBusTelegram mBusTelegram, boolean extended) {
		// The printed index is the position in the value list, so null entries are skipped but
		// still count: if entry 1 is null, the labels read [0] then [2].
		for (int k = 0; k < mBusTelegram.getValues().size(); k++) {
			IMBusValue v = mBusTelegram.getValues().get(k);
	
			if (v != null)
				outputValue(k, v, extended);
		}
	}

	private byte[] lastStartBytesD8 = null;
	/**
	 * Holds the tail of the last frame the D8 scanner found cut off at the end of its buffer.
	 */
	private byte[] lastEndBytesD8 = null;

	/**
	 * Test for decoding a radio telegram and output the results
	 * 
	 * @param ci
	 *            Text with the hex readable data of the telegram
	 */
	public void _radio(CommandInterpreter ci) {
		String arg = "";
		String argsText = "";
		boolean extended = false;
	
		// -m, -s and -smart are accepted and ignored so they are not parsed as hex; only -e
		// changes the output.
		while ((arg = ci.nextArgument()) != null) {
			if (arg.equals("-m"))
				;
			else if (arg.equals("-s"))
				;
			else if (arg.equals("-smart"))
				;
			else if (arg.equals("-e"))
				extended = true;
			else
				argsText += " " + arg;
		}
	
		try {
			HexString hexString = new HexString(argsText);
			final byte[] bytes = hexString.getByteArray();
			interpretAndOutputRadio(bytes, extended);
		} catch (IOException e) {
			// Errors here print only the stack trace, without a separate message line.
			e.printStackTrace();
		} catch (HexStringException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Interprets the given argument as bytes of a VDB and outputs the results of
	 * this parsing
	 * 
	 * @param ci
	 *            string hex readable encoded bytes (whitespace allowed)
	 */
	public void _VDBe(CommandInterpreter ci) {
		String arg = "";
		String argsText = "";
		// 0: master to slave, 1: slave to master
		int direction = 0;
		int stringVIFInterpretationMode = 0;
		boolean extended = false;
	
		// Same flags as mbuse except the RSSI and row flags, which would be read as hex text here.
		while ((arg = ci.nextArgument()) != null) {
			if (arg.equals("-m"))
				direction = 0;
			else if (arg.equals("-s"))
				direction = 1;
			else if (arg.equals("-e"))
				extended = true;
			else if (arg.equals("-smart"))
				stringVIFInterpretationMode = -2;
			else
				argsText += " " + arg;
		}
	
		try {
			HexString hexString = new HexString(argsText);
			byte[] vdb = hexString.getByteArray();
	
			// The input is always decoded as a bare VDB starting at offset 0 over its full length.
			IMBusTelegram mbt = mBusInterpreter.interpretVDB(vdb, 0, vdb.length, direction, stringVIFInterpretationMode);
			outputValues(mbt, extended);
		} catch (MBusInterpretationException e) {
			System.out.println(e.getMessage());
	
			e.printStackTrace();
		} catch (HexStringException e) {
			System.out.println(e.getMessage());
	
			e.printStackTrace();
		}
	}

	/**
	 * Test for interpreting the given hex string as DIB
	 * 
	 * @param ci
	 *            hex string (whitespace allowed)
	 */
	public void _DIBe(CommandInterpreter ci) {
		String arg = "";
		String argsText = "";
	
		// There are no flags; every token is treated as hex.
		while ((arg = ci.nextArgument()) != null) {
			argsText += " " + arg;
		}
	
		try {
			HexString hexString = new HexString(argsText);
	
			// A new empty value from the provider gets the DIB parsed from offset 0. The display
			// then uses the value's own raw DIB, not the typed text.
			IMBusValue value = mBusValueProvider.getEmptyMBusValue();
			value.setDIB(hexString.getByteArray(), 0);
			HexString dibHS = new HexString(value.getRawDIB());
			outputDIBExt(value, dibHS);
	
		} catch (HexStringException e) {
			// Parse errors print only their message, without a stack trace.
			System.out.println(e.getMessage());
		} catch (MBusInterpretationException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Interpret the given hex string as VIB and output the results. The
	 * direction can be given as M-Bus Master to Slave VIB (-m) or Slave to
	 * M-Bus Master VIB (-s).
	 * 
	 * @param ci
	 *            VIB hex string
	 */
	public void _VIBe(CommandInterpreter ci) {
		String arg = "";
		String argsText = "";
		// 0: master to slave, 1: slave to master
		int direction = 0;
	
		while ((arg = ci.nextArgument()) != null) {
			if (arg.equals("-m"))
				direction = 0;
			else if (arg.equals("-s"))
				direction = 1;
			else
				argsText += " " + arg;
		}
	
		try {
			HexString hexString = new HexString(argsText);
			IMBusValue value = mBusValueProvider.getEmptyMBusValue();
			// The DIB and the direction are set before setVIB, so the VIB is parsed with the
			// chosen direction already in place.
			value.setDIB(new byte[1], 0);
			value.setDirection(direction);
			value.setVIB(hexString.getByteArray(), 0);
			HexString vibHS = new HexString(value.getRawVIB());
	
			outputVIBExt(value, vibHS);
		} catch (HexStringException e) {
			System.out.println(e.getMessage());
		} catch (MBusInterpretationException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.osgi.framework.console.CommandProvider#getHelp()
	 */
	@Override
	public final String getHelp() {
		// Covers mbuse, VDBe, DIBe and VIBe with their -m, -s and -smart flags, tab-indented for
		// the console's help listing.
		return "--- MBus protocol service ---\n"
				+ "\tmbuse - interprets the parameter as a mbus telegram.\n"
				+ "\tVDBe - interprets the parameter as M-Bus Variable Data Blocks.\n"
				+ "\t\t-m	telegram was sended by an M-Bus Master to a Slave\n"
				+ "\t\t-s	telegram was sended by a Slave to a Master\n"
				+ "\t\t-smart	smart interpretation\n"
				+ "\tDIBe - interprets the data as a Data Information Block.\n"
				+ "\tVIBe - interprets the data as a Value Information Block\n"
				+ "\t\t-m	telegram was sended by an M-Bus Master to a Slave\n"
				+ "\t\t-s	telegram was sended by a Slave to a Master\n";
	}
}
