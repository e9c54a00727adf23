/*
 * Keeps RDP client licenses and a client hardware id in registry keys obtained from the settings
 * context. findLicense scans the Store key's children named LICENSE plus a number, matches
 * ProductID and CompanyName (UTF-16LE) and LicenseScope (Latin-1), and reports the highest number
 * seen. computeDigest reads a license from the connection registry, then from the channel, and
 * accepts it only when the stored hardware id equals the caller's. sendMessage writes the license
 * into the matching entry, or into a new one numbered past the highest, and then writes the
 * hardware id. clientHardwareId returns a stored id or stores the given one.
 */
package hob.hltc.compress;

import app.io.BaseRegistry;
import app.io.ByteReader;
import app.io.CoreUtils;
import app.io.Node;
import app.io.ProtoOutput;
import app.io.RegistryAccessException;
import app.io.RegistryException;
import app.io.SettingsMissingValue;
import app.io.WinRegistry;
import hob.rdpsound.RdpSettings2;
import hob.rdp.Handshaker;

import java.io.IOException;

public class LicenseStore extends Handshaker {
	private final RdpSettings2 context;

	public LicenseStore(RdpSettings2 context) {
		this.context = context;
	}

	/**
	 * When bit 4 of option is set, the whole option goes to openSubKeyWithFlags; otherwise
	 * getSubKey is used. Options 6 take the first path, options 1 and 262145 the second.
	 */
	private static Node openKey(BaseRegistry reg, Node parentKey, String subKey, int option) throws RegistryException, RegistryAccessException {
		Node node;

		if ((option & 4) != 0) {
			node = reg.openSubKeyWithFlags(parentKey, subKey, option);
		} else {
			node = reg.getSubKey(parentKey, subKey, option);
		}

		return node;
	}

	/**
	 * A stored id always wins over value. Lookup order is connection registry, then channel, then,
	 * on a 64-bit OS, the channel with option 262144. Channel errors are reported and fall through
	 * to storing value. Outer errors are reported and value is returned unchanged.
	 */
	public static byte[] clientHardwareId(RdpSettings2 context, byte[] value) {
		BaseRegistry registry = null;

		try {
			registry = context.openConnection(false);
			byte[] result = registry.getBytesAt(registry.getRootKey(3),
					"SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID", null);

			if (result != null) {
				return result;
			}

			WinRegistry channel = null;
			try {
				channel = context.openChannel(true);
				if (channel != null) {
					result = channel.getBytesAt(
							channel.getRootKey(3),
							"SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID", null);

					if (result != null) {
						return result;
					}

					if (channel.is64BitOs()) {
						Node node = channel.getSubKey(channel.getRootKey(3),
											"SOFTWARE/Microsoft/MSLicensing/HardwareID",
											262144);
						if (node != null) {
							result = channel.getBytes(node, "ClientHWID", null);

							// The key is closed before result is tested, so it is released on both
							// paths.
							channel.closeKey(node);

							if (result != null) {
								return result;
							}
						}
					}
				}
			} catch (Exception cause) {
				context.reportErrorWithCause("failed to read client hardware id", cause);
			} finally {
				if (channel != null) {
					channel.close();
				}
			}

			// No stored id was found: store the given one.
			if (value != null) {
				// The id is written through the connection registry, not the channel. A null value
				// is not stored and null is returned.
				registry.setBytesAt(registry.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID", value, 0, value.length);
				registry.flush();
			}

			return value;
		} catch (Exception cause) {
			context.reportErrorWithCause("Failed to read/write client hardware id", cause);
			return value;
		} finally {
			if (registry != null) {
				registry.dispose();
			}
		}
	}

	/**
	 * Returns the matching key still open, and the caller must close it; every non-matching key is
	 * closed here. maxIndex is written only when nothing matches and is -1 if no child number
	 * parses. For example, LICENSE000, LICENSE007 and LICENSEab give 7.
	 */
	private static Node findLicense(BaseRegistry registry, String scope, String company, String productId, int[] maxIndex, int option) throws RegistryException, RegistryAccessException {
		Node node = openKey(registry, registry.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/Store", option);

		if (node == null) {
			return null;
		}

		String[] children = registry.listSubKeys(node);
		int bob = -1;

		for (int i = 0; i < children.length; i++) {
			if (!children[i].startsWith("LICENSE")) {
				continue;
			}

			// substring(7) drops the "LICENSE" prefix; text that does not parse gives -1.
			int index = CoreUtils.parseIntRadixOrDefault(children[i].substring(7), 10, -1);

			if (index > bob) {
				bob = index;
			}

			Node key = openKey(registry, node, children[i], option);
			if (key == null) {
				continue;
			}

			byte[] product = registry.getBinary(key, "ProductID");
			// The character count leaves out the 2-byte terminator, so 10 bytes give 4 characters.
			String prod = ByteReader.readUtf16LE(product, 0, product.length, (product.length - 2) >> 1);

			if (!prod.equals(productId)) {
				registry.closeKey(key);
				continue;
			}

			byte[] companyData = registry.getBinary(key, "CompanyName");
			String comp = ByteReader.readUtf16LE(companyData, 0, companyData.length, (companyData.length - 2) >> 1);

			byte[] scopeData = registry.getBinary(key, "LicenseScope");
			// The scope is stored with a single terminator byte, so one byte is dropped.
			String scop = ByteReader.readLatin1(scopeData, 0, scopeData.length, (scopeData.length - 1));

			if (!comp.equals(company) || !scop.equals(scope)) {
				registry.closeKey(key);
				continue;
			}

			registry.getBinary(key, "ClientLicense");

			return key;
		}

		if (maxIndex != null) {
			maxIndex[0] = bob;
		}

		return null;
	}

	/**
	 * Retries with option 262145 only when the registry is a WinRegistry on a 64-bit OS. Access
	 * errors give null silently; other errors are reported first.
	 */
	private byte[] readLicenseFrom(String scope, String company, String productId, byte[] hardwareId, boolean is64) {
		BaseRegistry registry = null;

		try {
			registry = (is64 ? this.context.openChannel(true) : this.context.openConnection(true));
			if (registry == null) {
				return null;
			}

			int option = 1;
			Node node = findLicense(registry, scope, company, productId, null, option);

			if (node == null) {
				if (!(registry instanceof WinRegistry) || !((WinRegistry) registry).is64BitOs()) {
					return null;
				}

				option = 262145;
				node = findLicense(registry, scope, company, productId, null, option);
				if (node == null) {
					return(null);
				}
			}

			byte[] value = registry.getBinary(node, "ClientLicense");
			registry.closeKey(node);

			// The hardware id is read with the same option that found the license.
			node = registry.getSubKey(registry.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", option);
			if (node == null) {
				return(null);
			}

			byte[] hwid = registry.getBytes(node, "ClientHWID", null);
			registry.closeKey(node);

			if (hwid == null) {
				return null;
			}

			if (!CoreUtils.bytesEqual(hwid, hardwareId)) {
				return null;
			}

			return(value);
		} catch (RegistryAccessException e) {
			return(null);
		} catch (Exception e) {
			this.context.reportErrorWithCause("Failed to read client license", e);
			return(null);
		} finally {
			if (registry != null) {
				registry.dispose();
			}
		}
	}

	/**
	 * Returns null when neither the connection registry nor the channel holds a license for this
	 * id.
	 */
	public byte[] computeDigest(String scope, String company, String productId, byte[] hardwareId) {
		byte[] digest = readLicenseFrom(scope, company, productId, hardwareId, false);
		if (digest != null) {
			return digest;
		}

		digest = readLicenseFrom(scope, company, productId, hardwareId, true);
		return digest;
	}

	public void sendMessage(String scope, String company, String productId, byte[] digest, int digestOffset, int digestLength, byte[] clientHwid) throws IOException, InterruptedException {
		// When the CERTFILE option is set, nothing is written.
		if (this.context.isYesOption("CERTFILE")) {
			return;
		}

		BaseRegistry registry = null;

		try {
			registry = this.context.openConnection(false);

			Node node = null;
			String licenseName = "LICENSE000";
			try {
				int[] maxIndex = new int[1];
				node = findLicense(registry, scope, company, productId, maxIndex, 6);

				if (node == null) {
					// Next free entry name, numbered with at least three digits.
					licenseName = Integer.toString(maxIndex[0] + 1);
					while (licenseName.length() < 3) {
						licenseName = "0" + licenseName;
					}
					licenseName = "LICENSE" + licenseName;
				}
			} catch (SettingsMissingValue cause) {
				// If the scan fails this way, the name stays LICENSE000.
				node = null;
			}

			if (node == null) {
				node = registry.getSubKey(registry.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/Store/" + licenseName, BaseRegistry.KEY_WRITE_OR_CREATE);

				// The buffer is sized for productId plus a 2-byte terminator and is reused, grown
				// only when too small. Later writes therefore pass an explicit length: productId
				// of 5 chars gives 12 bytes, and company of 3 chars reuses it and writes 8.
				byte[] store = new byte[((productId.length() << 1) + 2)];
				ProtoOutput.writeUtf16Nul(store, 0, productId);
				registry.setBytes(node, "ProductID", store, 0, store.length);

				if (store.length < (company.length() << 1) + 2) {
					store = new byte[(company.length() << 1) + 2];
				}
				ProtoOutput.writeUtf16Nul(store, 0, company);
				registry.setBytes(node, "CompanyName", store, 0, (company.length() << 1) + 2);

				if (store.length < scope.length() + 1) {
					store = new byte[scope.length() + 1];
				}

				ProtoOutput.writeAscii(store, 0, scope);
				// writeAscii writes no terminator, so one is added here.
				store[scope.length()] = 0;
				registry.setBytes(node, "LicenseScope", store, 0, scope.length() + 1);
			}

			registry.setBytes(node, "ClientLicense", digest, digestOffset, digestLength);
			registry.closeKey(node);

			// The hardware id is rewritten on every call, even when the entry already existed.
			registry.setBytesAt(registry.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID", clientHwid, 0, clientHwid.length);
			registry.flush();
		} finally {
			if (registry != null) {
				registry.close();
			}
		}
	}
}
