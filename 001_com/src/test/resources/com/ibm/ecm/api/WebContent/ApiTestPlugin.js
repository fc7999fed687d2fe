define([], function() { return "ApiTestPlugin"; });
