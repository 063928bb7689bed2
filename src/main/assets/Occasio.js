// The functions native code calls. Each is given one object holding its variables.
var received = [];

function didOpenDeepLink(variables) {
  received.push("didOpenDeepLink " + variables.URL);
}

function didRegisterPushNotificationToken(variables) {
  received.push("didRegisterPushNotificationToken " + variables.DeviceToken);
}

function didOpenNotification(variables) {
  received.push("didOpenNotification " + variables.Identifier);
}

// What the script has been given, one call a line.
function receivedCalls() {
  return received.join("\n");
}
